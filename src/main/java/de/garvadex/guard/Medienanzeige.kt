/*
 * Builds the views that show a message's media: an inline preview for pictures and videos, an
 * inline player for voice messages, a full-screen viewer, and the round icon button the other
 * three use. Previews and the full-screen image first show the small bitmap from
 * Medienbilder.vorschau. A larger decode is then loaded with imHintergrund and set on the view
 * through imVordergrund. The voice player keys its state to the shared Sprachwiedergabe by
 * kennung, so a rebuilt row takes over a playback that is already running. The full view puts a
 * video into a Videospieler and an image into a ZoomBild, and can save either to the gallery in
 * the background.
 */
package de.garvadex.guard

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Galerie
import de.garvadex.core.ui.Medienbilder
import de.garvadex.core.ui.Sprachwiedergabe
import de.garvadex.core.ui.Videospieler
import de.garvadex.core.ui.ZoomBild
import de.garvadex.core.ui.dauerText

/** Ein gedämpfter Satz an der Stelle eines Inhalts, der nicht gezeigt werden kann. */
fun MainActivity.zustandStattInhalt(inhalt: String): TextView = metazeile(inhalt, schnitt = schriften.semibold)

/**
 * Bild oder Video als Vorschau, höchstens [maxBreite] Pixel breit: erst das mitgereiste
 * Vorschaubild, bei einem geladenen Bild dann das Bild selbst. Antippen ruft [oeffnen], sobald
 * der Inhalt da ist.
 */
fun MainActivity.bildInhalt(
    ref: MediaRef,
    art: MessageKind,
    verfuegbarkeit: MediaAvailability,
    maxBreite: Int,
    oeffnen: () -> Unit,
): View {
    // The width never exceeds 280 dp, even when the caller allows more.
    val breite = minOf(maxBreite, dp(280))
    // Missing or non-positive sizes fall back to 4:3. With breite 280 and no sizes, the height is
    // 280*3/4 = 210. A 100x1000 picture gives 2800, which is clamped to 373 (280*4/3). The product
    // is taken as Long so large pixel sizes cannot overflow Int.
    val w = ref.width?.takeIf { it > 0 } ?: 4
    val h = ref.height?.takeIf { it > 0 } ?: 3
    // Very tall or wide pictures are cropped to between 1:2 and 4:3 upright.
    val hoehe = (breite.toLong() * h / w).toInt().coerceIn(breite / 2, breite * 4 / 3)
    // Center crop, together with the rounded background and clipToOutline, fills the fixed box and
    // rounds its corners. The preview bitmap shows at once if one exists.
    val bild = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = flaeche(Farbe.NEUTRAL, 14f)
        clipToOutline = true
        Medienbilder.vorschau(ref)?.let { setImageBitmap(it) }
    }
    val rahmen = FrameLayout(this).apply {
        addView(bild, FrameLayout.LayoutParams(breite, hoehe))
        contentDescription = getString(if (art == MessageKind.Video) R.string.medien_video else R.string.medien_bild)
    }
    // Loading takes precedence, so a loading video shows the hourglass, not the play arrow. An
    // available or unavailable image gets no overlay.
    val zeichen = when {
        verfuegbarkeit == MediaAvailability.Loading -> R.drawable.symbol_hourglass_empty
        art == MessageKind.Video -> R.drawable.symbol_play_arrow
        else -> null
    }
    zeichen?.let {
        rahmen.addView(symbol(it, Farbe.AUF_AKZENT, 40).apply {
            background = flaeche(0x8010344E.toInt(), 28f)
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))
    }
    // Only available media become clickable. Loading or unavailable media stay inert, so oeffnen
    // is never called for content that is not there.
    if (verfuegbarkeit == MediaAvailability.Available) {
        // Only images get the larger decode, sized to the box width. Videos keep their preview. A
        // null result leaves the preview in place.
        if (art == MessageKind.Image) imHintergrund {
            val voll = Medienbilder.lade(kern.speicher, ref, breite)
            if (voll != null) imVordergrund { bild.setImageBitmap(voll) }
        }
        rahmen.isClickable = true
        rahmen.setAccessibilityDelegate(KnopfRolle)
        rahmen.setOnClickListener { oeffnen() }
    }
    return rahmen
}

/**
 * Der Spieler einer Sprachnachricht: Abspielen und Pausieren, Fortschritt und Zeit. Eine
 * laufende Wiedergabe derselben [kennung] wird beim Neuaufbau übernommen.
 */
fun MainActivity.sprachAbspieler(
    ref: MediaRef,
    verfuegbarkeit: MediaAvailability,
    kennung: String,
    eigeneNachricht: Boolean,
    maxBreite: Int,
): View {
    // In own messages the controls use AUF_AKZENT. In other messages they use AKZENT.
    val farbe = if (eigeneNachricht) Farbe.AUF_AKZENT else Farbe.AKZENT
    // A missing duration counts as 0, so the idle time reads as zero.
    val gesamt = (ref.durationMs ?: 0).toLong()
    val zeit = metazeile(dauerText(gesamt), farbe)
    val balken = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        progressTintList = ColorStateList.valueOf(farbe)
    }
    // knopf is lateinit because zeigeLauf and its click lambda refer to it before it is assigned
    // at 110. zeigeLauf must not run before that assignment.
    lateinit var knopf: ImageButton
    fun zeigeLauf(laeuft: Boolean) {
        knopf.setImageResource(if (laeuft) R.drawable.symbol_pause else R.drawable.symbol_play_arrow)
        knopf.contentDescription = getString(if (laeuft) R.string.pausieren else R.string.abspielen)
    }
    // Receives elapsed and total time from Sprachwiedergabe. The max is kept at least 1, so a
    // duration of 0 never sets max to 0.
    val fortschritt = { verstrichen: Int, dauer: Int ->
        balken.max = maxOf(dauer, 1)
        balken.progress = verstrichen
        zeit.text = dauerText(verstrichen.toLong())
    }
    // Returns the row to idle: play icon, empty bar, total duration shown again.
    val ende = {
        zeigeLauf(false)
        balken.progress = 0
        zeit.text = dauerText(gesamt)
    }
    knopf = symbolKnopf(R.drawable.symbol_play_arrow, getString(R.string.abspielen), farbe) {
        // Pauses only when this kennung is the current one and it is playing. In every other case
        // it asks Sprachwiedergabe to play this message with this row's callbacks.
        if (Sprachwiedergabe.aktuell == kennung && Sprachwiedergabe.laeuft) {
            Sprachwiedergabe.pausiere()
            zeigeLauf(false)
        } else {
            zeigeLauf(true)
            Sprachwiedergabe.spiele(kennung, kern.speicher, ref, fortschritt, ende)
        }
    }
    // When the media is not available, the button is disabled. symbolKnopf's setEnabled override
    // dims its icon.
    knopf.isEnabled = verfuegbarkeit == MediaAvailability.Available
    // When the row is rebuilt during this message's playback, it mirrors the running state and
    // umhaengen moves the callbacks onto the new bar and time text.
    if (Sprachwiedergabe.aktuell == kennung) {
        zeigeLauf(Sprachwiedergabe.laeuft)
        Sprachwiedergabe.umhaengen(kennung, fortschritt, ende)
    }
    // The bar takes all width left between button and time, with weight 1 and 10 dp margin before
    // the time.
    return zeile().apply {
        minimumWidth = maxBreite
        addView(knopf)
        addView(balken, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(10) })
        addView(zeit)
    }
}

/**
 * Bild oder Video bildschirmfüllend auf dunklem Grund: das Bild zoombar, das Video mit
 * Abspielknopf und Zeit. Mit [ordner] lässt sich der Inhalt in diesen Ordner der Galerie sichern.
 */
fun MainActivity.vollansicht(ref: MediaRef, art: MessageKind, ordner: String?, zurueck: () -> Unit): View {
    // The randfarbe tag carries the same dark colour as the background.
    val voll = Vollflaeche(this, zurueck).apply {
        setBackgroundColor(Farbe.TEXT)
        setTag(R.id.randfarbe, Farbe.TEXT)
    }
    if (art == MessageKind.Video) {
        val spieler = Videospieler(this)
        val zeit = metazeile("", Farbe.AUF_AKZENT)
        val knopf = symbolKnopf(R.drawable.symbol_play_arrow, getString(R.string.abspielen), Farbe.AUF_AKZENT) {
            if (spieler.laeuft) spieler.pause() else spieler.spielen()
        }
        // The icon follows the player's reported state, not the tap, so pauses and ends from the
        // player itself also show.
        spieler.beiZustand = { laeuft ->
            knopf.setImageResource(if (laeuft) R.drawable.symbol_pause else R.drawable.symbol_play_arrow)
            knopf.contentDescription = getString(if (laeuft) R.string.pausieren else R.string.abspielen)
        }
        // The time reads as "elapsed / total", both formatted with dauerText.
        spieler.beiFortschritt = { verstrichen, dauer -> zeit.text = "${dauerText(verstrichen.toLong())} / ${dauerText(dauer.toLong())}" }
        spieler.ladeVerschluesselt(kern.speicher, ref)
        voll.addView(spieler, MATCH_PARENT, MATCH_PARENT)
        voll.addView(zeile().apply {
            gravity = Gravity.CENTER
            addView(knopf)
            addView(zeit)
        }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    } else {
        val bild = ZoomBild(this)
        Medienbilder.vorschau(ref)?.let { bild.setImageBitmap(it) }
        voll.addView(bild, MATCH_PARENT, MATCH_PARENT)
        // The target size is the longer screen edge, so the loaded image has enough resolution in
        // either orientation.
        val kante = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        imHintergrund {
            val geladen = Medienbilder.lade(kern.speicher, ref, kante)
            if (geladen != null) imVordergrund { bild.setImageBitmap(geladen) }
        }
    }
    // Top bar: close on the left, and a weight-1 spacer that pushes the save button to the right
    // edge. Save appears only when ordner is given.
    val leiste = zeile().apply {
        addView(symbolKnopf(R.drawable.symbol_close, getString(R.string.zurueck), Farbe.AUF_AKZENT, zurueck))
        addView(View(this@vollansicht), LinearLayout.LayoutParams(0, 0, 1f))
        if (ordner != null) addView(symbolKnopf(R.drawable.symbol_download, getString(R.string.speichern), Farbe.AUF_AKZENT) {
            imHintergrund {
                // Galerie.ablegen runs in the background. Its Boolean result picks the success or
                // failure message, which is shown on the main thread.
                val gesichert = Galerie.ablegen(applicationContext, kern.speicher, ref, art, ordner)
                imVordergrund { melde(getString(if (gesichert) R.string.gespeichert else R.string.speichern_fehlgeschlagen)) }
            }
        })
    }
    voll.addView(leiste, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
    return voll
}

/** Ein runder Symbolknopf von 48 dp, der abgeschaltet blass wird. */
internal fun MainActivity.symbolKnopf(res: Int, beschreibung: String, farbe: Int, bei: () -> Unit): ImageButton =
    object : ImageButton(this) {
        // imageAlpha follows each enabled change: 255 when enabled, 80 when disabled.
        override fun setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)
            imageAlpha = if (enabled) 255 else 80
        }
    }.apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(farbe)
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = mitWelle(null, 0x141F6392, 24f)
        contentDescription = beschreibung
        setPadding(dp(12), dp(12), dp(12), dp(12))
        // The fixed 48x48 dp size with 12 dp padding leaves a 24 dp icon area.
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        setOnClickListener { bei() }
    }
