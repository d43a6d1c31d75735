package de.garvadex.guard

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.LinearLayout

import de.garvadex.core.daten.Medienkontrolle

import java.io.File

/** Anhängen im Chat: Foto oder Video mit der Kamera, Bilder und Videos aus der Galerie, eine Sprachnachricht. */
fun MainActivity.anhaengen(chatId: String) {
    val dialog = Dialog(this)
    val zumChat = { zeige(chatAnsicht(chatId)) }
    fun wahl(text: Int, symbol: Int, bei: () -> Unit) =
        knopf(getString(text), Art.UMRISS, symbol) { dialog.dismiss(); bei() }
    val blatt = karte(20)
    blatt.addView(knopfSpalte(
        wahl(R.string.medien_foto_video, R.drawable.symbol_photo_camera) {
            mitRecht(Manifest.permission.CAMERA, R.string.kamera_verboten) { zeige(kameraAnsicht(chatId, zumChat)) }
        },
        wahl(R.string.medien_aus_galerie, R.drawable.symbol_image) {
            val ansicht = aktuelleAnsicht
            waehleMedien { uris -> if (uris.isNotEmpty()) imHintergrund { galerieAuswahlPruefen(uris, ansicht, chatId, zumChat) } }
        },
        wahl(R.string.medien_sprachnachricht, R.drawable.symbol_mic) {
            mitRecht(Manifest.permission.RECORD_AUDIO, R.string.mikrofon_verboten) { zeige(sprachAnsicht(chatId, zumChat)) }
        },
        knopf(getString(R.string.abbrechen), Art.KLEIN) { dialog.cancel() },
    ))
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(blatt)
    dialog.show()
}

/** Führt [bei] aus, wenn [recht] erteilt ist oder wird; sonst erscheint [verboten]. */
internal fun MainActivity.mitRecht(recht: String, verboten: Int, bei: () -> Unit) =
    frageRecht(recht) { if (it) bei() else melde(getString(verboten)) }

/** Eine neue, leere Datei für Aufnahmen und Aufbereitetes, im Cache der App. */
internal fun neueRohdatei(activity: MainActivity, endung: String): File =
    File.createTempFile("roh", ".$endung", File(activity.cacheDir, "roh").apply { mkdirs() })

/** Zeigt [text] als Hinweis in [layout]; null leert es. */
internal fun zeigeMeldung(layout: LinearLayout, activity: MainActivity, text: String?) {
    layout.removeAllViews()
    if (text != null) layout.addView(activity.hinweiskarte(text))
}

/** Laufzeit einer Aufnahme als m:ss. */
internal fun MainActivity.laufzeit(ms: Long): String = getString(R.string.aufnahme_zeit, ms / 60_000, ms / 1000 % 60)

/** Vollbild auf Schwarz für Kamera, Vorschau und Scanner. */
internal fun MainActivity.dunkleFlaeche(zurueck: () -> Unit) = Vollflaeche(this, zurueck).apply {
    setBackgroundColor(Color.BLACK)
    setTag(R.id.randfarbe, Farbe.TEXT)
}

/** Läuft, sobald [ansicht] das Fenster verlässt. */
internal fun beimLoesen(ansicht: View, bei: () -> Unit) =
    ansicht.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) = bei()
    })

/** Ein Bild zur Ansicht, auf höchstens [Medienkontrolle.BILD_KANTE] verkleinert gelesen; null, wenn es unlesbar ist. */
internal fun MainActivity.ladeBild(uri: Uri): Bitmap? = runCatching {
    val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, grenzen) }
    var probe = 1
    while (maxOf(grenzen.outWidth, grenzen.outHeight) / (probe * 2) >= Medienkontrolle.BILD_KANTE) probe *= 2
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = probe }) }
}.getOrNull()
