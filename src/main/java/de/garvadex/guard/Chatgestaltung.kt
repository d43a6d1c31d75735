/*
 * Builds the views for a chat history: speech bubbles for text, bubbles for media, day separators,
 * event lines, notices and the placeholder for an empty history, plus helpers that format times
 * and compare days. Both bubble builders follow the same path. They pick the background, optional
 * dashed border and meta colour and font from the Blasenart, then build an inner vertical
 * LinearLayout for the content and meta lines. They wrap that in an outer LinearLayout that aligns
 * the bubble to START or END and can place a sender name above it. Bubble width is capped at 80 %
 * of verlaufBreite.
 */
package de.garvadex.guard

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Bausteine des Verlaufs: Sprechblasen, Tagestrenner, Ereigniszeilen.
 */

/** Die Sprechblase einer Textnachricht samt Zusatzzeile unter der Blase. */
internal fun MainActivity.sprechblase(
    nachricht: String,
    meta: String,
    art: Blasenart,
    absender: String? = null,
    gruppe: Boolean = false,
    links: Boolean = art == Blasenart.FREMD || art == Blasenart.VERBORGEN
): View {
    // Grund und gestrichelter Rahmen der Blase; nur wartende Nachrichten bekommen einen Rahmen.
    val (grund, rahmen) = when (art) {
        Blasenart.EIGEN -> Farbe.AKZENT to null
        Blasenart.FREMD -> Farbe.KARTE to null
        // A waiting bubble in a group gets a different fill than a waiting bubble in a one-to-one
        // chat; both get the AKZENT dashed border.
        Blasenart.WARTEND -> (if (gruppe) Farbe.WARTEND_GRUPPE else Farbe.AKZENT_GRUND) to Farbe.AKZENT
        Blasenart.NICHT_GESENDET -> Farbe.AKZENT_GRUND to null
        Blasenart.VERBORGEN -> Farbe.NEUTRAL to null
    }
    // Body text colour: AUF_AKZENT on the EIGEN fill, GEDAEMPFT for VERBORGEN, TEXT for every
    // other kind.
    val text = when (art) {
        Blasenart.EIGEN -> Farbe.AUF_AKZENT
        Blasenart.VERBORGEN -> Farbe.GEDAEMPFT
        else -> Farbe.TEXT
    }
    // WARTEND and NICHT_GESENDET set their meta line in semibold with a signal colour; the other
    // kinds use regular.
    val (meldung, schrift) = when (art) {
        Blasenart.EIGEN -> Farbe.AUF_AKZENT to schriften.regular
        Blasenart.WARTEND -> Farbe.AKZENT to schriften.semibold
        Blasenart.NICHT_GESENDET -> Farbe.FEHLER to schriften.semibold
        else -> Farbe.GEDAEMPFT to schriften.regular
    }
    val r = dpf(18f)
    val spitze = dpf(6f) // kleinerer Radius der unteren Ecke auf der Sprechseite
    val blase = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(9))
        // FREMD gets the layered card with a shadow; every other kind gets a single flat shape.
        background = if (art == Blasenart.FREMD) {
            kartenGrundBlase(r, spitze)
        } else GradientDrawable().apply {
            setColor(grund)
            // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so left bubbles get the small spitze radius at bottom-left and right bubbles at
            // bottom-right.
            cornerRadii = if (links) floatArrayOf(r, r, r, r, r, r, spitze, spitze)
            else floatArrayOf(r, r, r, r, spitze, spitze, r, r)
            // Stroke is 1.5 dp wide, dashed 5 dp on and 4 dp off.
            if (rahmen != null) setStroke(dpf(1.5f).toInt(), rahmen, dpf(5f), dpf(4f))
        }
    }
    // Breiter als 80 % des Verlaufs wird die Blase nicht.
    val breiteste = (verlaufBreite() * 0.8f).toInt() - dp(28)
    blase.addView(text(nachricht, schriften.regular, 16f, text, zeilenhoehe = 1.45f).apply {
        maxWidth = breiteste
    })
    // The meta line is added only when non-empty and is right-aligned inside right-hand bubbles.
    if (meta.isNotEmpty()) blase.addView(metazeile(meta, meldung, 11.5f, schrift).apply {
        maxWidth = breiteste
        if (!links) gravity = Gravity.END
        setPadding(0, dp(4), 0, 0)
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = if (links) Gravity.START else Gravity.END
        // The sender line is always cut to one line with an ellipsis.
        if (absender != null) addView(text(absender, schriften.semibold, 11.5f, Farbe.GEDAEMPFT).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), 0, 0, dp(3))
        })
        addView(blase, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }
}

/**
 * Die Medienblase einer Nachricht mit Anhang. Nur fremde Nachrichten sitzen links.
 * Fremde liegen auf dem Kartengrund, die übrigen auf einem Grund nach ihrer Art;
 * wartende tragen dazu einen gestrichelten Rahmen.
 */
internal fun MainActivity.medienBlase(
    nachricht: Message,
    meta: String,
    art: Blasenart,
    absender: String?,
    zeilen: List<String>,
    oeffnen: () -> Unit
): View {
    // Only FREMD sits left here, so a VERBORGEN media bubble is placed right, unlike in
    // sprechblase's default.
    val links = art == Blasenart.FREMD
    // The else branch covers FREMD and VERBORGEN; FREMD then gets kartenGrundBlase instead of this
    // colour.
    val (grund, rahmen) = when (art) {
        Blasenart.EIGEN -> Farbe.AKZENT to null
        Blasenart.WARTEND -> Farbe.AKZENT_GRUND to Farbe.AKZENT
        Blasenart.NICHT_GESENDET -> Farbe.AKZENT_GRUND to null
        else -> Farbe.KARTE to null
    }
    val (meldung, schrift) = when (art) {
        Blasenart.EIGEN -> Farbe.AUF_AKZENT to schriften.regular
        Blasenart.WARTEND -> Farbe.AKZENT to schriften.semibold
        Blasenart.NICHT_GESENDET -> Farbe.FEHLER to schriften.semibold
        else -> Farbe.GEDAEMPFT to schriften.regular
    }
    val r = dpf(18f)
    val spitze = dpf(6f) // kleinerer Radius der unteren Ecke auf der Sprechseite
    val breiteste = (verlaufBreite() * 0.8f).toInt()
    val blase = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(4), dp(4), dp(4), dp(9))
        background = if (art == Blasenart.FREMD) {
            kartenGrundBlase(r, spitze)
        } else GradientDrawable().apply {
            setColor(grund)
            cornerRadii = if (links) floatArrayOf(r, r, r, r, r, r, spitze, spitze)
            else floatArrayOf(r, r, r, r, spitze, spitze, r, r)
            if (rahmen != null) setStroke(dpf(1.5f).toInt(), rahmen, dpf(5f), dpf(4f))
        }
    }
    val media = nachricht.media
    // A missing availability value counts as Available.
    val zuletzt = nachricht.mediaAvailability ?: MediaAvailability.Available
    val innen = breiteste - dp(8) // den Innenabstand der Blase schon abgezogen
    // Without media, or when it is Missing, a text placeholder replaces the content.
    val inhalt: View = if (media == null || zuletzt == MediaAvailability.Missing) {
        zustandStattInhalt(getString(R.string.nicht_mehr_verfuegbar)).apply {
            setPadding(dp(10), dp(8), dp(10), 0)
        }
    } else if (nachricht.kind == MessageKind.Voice) {
        // The player is keyed by "chatId:id". A further 12 dp is subtracted to match its own left
        // and right padding of 2 + 10 dp.
        sprachAbspieler(
            media,
            zuletzt,
            "${nachricht.chatId}:${nachricht.id}",
            eigeneNachricht = art == Blasenart.EIGEN,
            maxBreite = innen - dp(12)
        ).apply { setPadding(dp(2), dp(2), dp(10), 0) }
    } else {
        bildInhalt(media, nachricht.kind, zuletzt, innen, oeffnen)
    }
    blase.addView(inhalt)
    // Meta lines have 10 dp padding on each side inside the 4 dp bubble padding.
    val textBreite = breiteste - dp(28)
    // Die erste Zeile ist die Metazeile, danach folgen die Zusatzzeilen.
    (listOf(meta) + zeilen).forEachIndexed { i, zeile ->
        blase.addView(metazeile(zeile, meldung, 11.5f, if (i == 0) schrift else schriften.semibold).apply {
            maxWidth = textBreite
            if (!links) gravity = Gravity.END
            // The first line gets 6 dp space above it and the rest 2 dp; lines after the first are
            // always semibold, whatever the Blasenart.
            setPadding(dp(10), dp(if (i == 0) 6 else 2), dp(10), 0)
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = if (links) Gravity.START else Gravity.END
        if (absender != null) addView(text(absender, schriften.semibold, 11.5f, Farbe.GEDAEMPFT).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), 0, 0, dp(3))
        })
        // Voice bubbles always take the full breiteste width; other media bubbles size to their
        // content.
        val breite = if (nachricht.kind == MessageKind.Voice) breiteste else WRAP_CONTENT
        addView(blase, LinearLayout.LayoutParams(breite, WRAP_CONTENT))
    }
}

/**
 * Der Grund fremder Sprechblasen: die Karte über zwei Schattenschichten, die am
 * unteren Rand hervortreten.
 */
private fun MainActivity.kartenGrundBlase(r: Float, spitze: Float): Drawable {
    fun form(farbe: Int) = GradientDrawable().apply {
        setColor(farbe)
        cornerRadii = floatArrayOf(r, r, r, r, r, r, spitze, spitze)
    }
    // Layers are drawn bottom to top, all with the left-hand corner shape. The card ends 2 dp
    // above the bottom, so 1 dp of the shadow layer and below it 1 dp of the first layer stay
    // visible.
    return LayerDrawable(arrayOf<Drawable>(form(0x0810344E), form(Farbe.SCHATTEN), form(Farbe.KARTE))).apply {
        setLayerInset(0, 0, dp(1), 0, 0) // ein blasser Saum unter dem Schatten
        setLayerInset(1, 0, dp(1), 0, dp(1)) // der Schatten
        setLayerInset(2, 0, 0, 0, dp(2)) // die Karte überdeckt den Schatten bis auf den unteren Saum
    }
}

/** Die Breite des Verlaufs ohne seine seitlichen Abstände. */
private fun MainActivity.verlaufBreite(): Int {
    // Starts from the screen width in pixels; on tablets it is capped at HOECHSTBREITE_DP.
    var breite = resources.displayMetrics.widthPixels
    if (tablet) breite = minOf(breite, dp(HOECHSTBREITE_DP))
    // 18dp Abstand je Seite
    return breite - dp(RAND_LISTE) * 2
}

/** Der Tagestrenner des Verlaufs — „Heute", „Gestern" oder das Datum. */
internal fun MainActivity.tagestrenner(zeitpunkt: Long): View = metazeile(tagesname(zeitpunkt), groesse = 12f).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(0, dp(4), 0, dp(2))
}

/**
 * Checks today before yesterday; dates in the current year get weekday, day and month, older or
 * future years add the year.
 */
private fun MainActivity.tagesname(zeitpunkt: Long): String {
    fun gleich(a: Calendar, b: Calendar) = a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]
    val tag = Calendar.getInstance().apply { timeInMillis = zeitpunkt }
    val heute = Calendar.getInstance()
    // Calendar.add rolls over the year, so on the first day of a year, "gestern" still matches the
    // last day of the previous year.
    val gestern = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        gleich(tag, heute) -> getString(R.string.heute)
        gleich(tag, gestern) -> getString(R.string.gestern)
        // Month and weekday names are always German, whatever the device language.
        tag[Calendar.YEAR] == heute[Calendar.YEAR] -> SimpleDateFormat("EEEE, d. MMMM", Locale.GERMAN).format(Date(zeitpunkt))
        else -> SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN).format(Date(zeitpunkt))
    }
}

/** Ob zwei Zeitpunkte auf denselben Kalendertag fallen. */
internal fun selberTag(a: Long, b: Long): Boolean = Calendar.getInstance().apply { timeInMillis = a }.let { ersterTag ->
    val zweiter = Calendar.getInstance().apply { timeInMillis = b }
    // Both calendars use the default time zone, so whether two times share a day depends on the
    // device's zone.
    ersterTag[Calendar.YEAR] == zweiter[Calendar.YEAR] && ersterTag[Calendar.DAY_OF_YEAR] == zweiter[Calendar.DAY_OF_YEAR]
}

/**
 * Formats as 24-hour hours and minutes in the default time zone.
 */
internal fun uhrzeit(zeitpunkt: Long): String = SimpleDateFormat("HH:mm", Locale.GERMAN).format(Date(zeitpunkt))

/** Eine zentrierte, gedämpfte Ereigniszeile im Verlauf. */
internal fun MainActivity.ereigniszeile(inhalt: CharSequence): TextView = text(
    inhalt, schriften.regular, 12f, Farbe.GEDAEMPFT, zeilenhoehe = 1.45f
).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(dp(8), dp(2), dp(8), dp(2))
}

/** Ein hervorgehobener Hinweissatz im Verlauf, auf dem Akzentgrund. */
internal fun MainActivity.hinweisImVerlauf(inhalt: String): TextView = text(
    inhalt, schriften.semibold, 14.5f, Farbe.FLIESSTEXT, zeilenhoehe = 1.45f
).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    // Only this notice gets a rounded filled background; the other history lines stay on the plain
    // background.
    background = flaeche(Farbe.AKZENT_GRUND, radius = 14f)
    setPadding(dp(16), dp(12), dp(16), dp(12))
}

/** Ein zentrierter Satz in Untertitelschrift. */
internal fun MainActivity.fussSatz(inhalt: String): View = untertitel(inhalt).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(dp(4), dp(8), dp(4), dp(8))
}

/**
 * Der Verlauf, solange er leer ist: der Hinweis mittig in einem Rahmen, der den
 * restlichen Platz füllt.
 */
internal fun MainActivity.leererVerlauf(inhalt: String): View = FrameLayout(this).apply {
    addView(
        untertitel(inhalt).apply { gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
    )
    // Height 0 with weight 1 makes the frame take the remaining space only when the parent is a
    // vertical LinearLayout.
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
}
