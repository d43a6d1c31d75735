package de.garvadex.core.medien

import android.content.Context
import android.net.Uri
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.MessageKind

/** Auswahl aus der Galerie. */
object Galerieauswahl {
    /** Prüft die gewählten Dateien; berücksichtigt werden höchstens die ersten zehn.
     *  Videos über 120,5 Sekunden gelten als zu lang. */
    fun pruefe(context: Context, uris: List<Uri>): List<GewaehlteDatei> {
        // Any URIs after the tenth are dropped silently.
        return uris.take(Medienkontrolle.GALERIE_MAX_AUSWAHL).map { uri ->
            val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty()
            if (mime.startsWith("video/")) {
                val ms = Aufbereitung.dauerMs(context, uri)
                // If the duration is unknown (null), the video is not marked too long. The 120,500
                // ms limit allows half a second over two minutes.
                GewaehlteDatei(uri, MessageKind.Video, zuLang = ms != null && ms > 120_500L)
            } else {
                GewaehlteDatei(uri, MessageKind.Image, zuLang = false)
            }
        }
    }
}
