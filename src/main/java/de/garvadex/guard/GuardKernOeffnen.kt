package de.garvadex.guard

import android.content.Context

import de.garvadex.core.GuardKern

/** Öffnet den Kern und leitet seine Benachrichtigungen an das System weiter. */
internal fun guardKern(context: Context) =
  GuardKern.oeffne(
    context,
    context.getSharedPreferences("garvadex", Context.MODE_PRIVATE).getString("server", null) ?: "https://server.example",
    Medienuebertragung::class.java,
  ).also { kern -> kern.beiBenachrichtigung = { stand -> Benachrichtigungen.anwenden(context, stand) } }
