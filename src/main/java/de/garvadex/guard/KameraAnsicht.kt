package de.garvadex.guard

import android.Manifest
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.camera.view.PreviewView

import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.ui.Kamera
import de.garvadex.core.ui.Videospieler
import de.garvadex.core.ui.ZoomBild

import java.io.File

/** Die Kamera eines Chats: Foto oder Video aufnehmen, die Kamera wechseln; danach die Vorschau zum Senden. */
internal fun MainActivity.kameraAnsicht(chatId: String, zumChat: () -> Unit, video: Boolean = false): View {
    val kamera = Kamera(this, this, PreviewView(this))
    val flaeche = dunkleFlaeche(zumChat)
    flaeche.addView(kamera.vorschau, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    flaeche.addView(zurueckKnopf(zumChat), FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.START))
    val leiste = spalte().apply { setPadding(dp(20), 0, dp(20), dp(20)) }
    flaeche.addView(leiste, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    val zeit = titel(laufzeit(0), 22f, Farbe.AUF_AKZENT).apply { gravity = Gravity.CENTER }

    fun bauen() {
        leiste.removeAllViews()
        if (kamera.nimmtAuf) {
            leiste.addView(zeit)
            leiste.addView(knopf(getString(R.string.kamera_stoppen), Art.GEFUELLT, R.drawable.symbol_stop) { kamera.videoStoppen() }, mitOben(12))
            return
        }
        leiste.addView(segmentleiste(listOf(getString(R.string.kamera_foto) to false, getString(R.string.kamera_video) to true), video) {
            zeige(kameraAnsicht(chatId, zumChat, it))
        })
        lateinit var ausloeser: Button
        ausloeser = knopf(getString(R.string.kamera_ausloesen), Art.GEFUELLT, R.drawable.symbol_photo_camera) {
            ausloeser.isEnabled = false
            if (!video) {
                val datei = neueRohdatei(this, "jpg")
                kamera.fotografieren(datei) { ok ->
                    if (ok) zeige(vorschauAnsicht(MessageKind.Image, datei, chatId, zumChat))
                    else { datei.delete(); ausloeser.isEnabled = true; melde(getString(R.string.datei_unlesbar)) }
                }
            } else frageRecht(Manifest.permission.RECORD_AUDIO) { mitTon ->
                val datei = neueRohdatei(this, "mp4")
                kamera.videoStarten(datei, mitTon, { zeit.text = laufzeit(it) }) { ok ->
                    if (ok) zeige(vorschauAnsicht(MessageKind.Video, datei, chatId, zumChat))
                    else { datei.delete(); bauen(); melde(getString(R.string.datei_unlesbar)) }
                }
                bauen()
            }
        }
        val wechseln = if (kamera.zweiKameras) knopf(getString(R.string.kamera_wechseln), Art.AUF_DUNKEL, R.drawable.symbol_cameraswitch) {
            kamera.wechseln()
        } else null
        leiste.addView(knopfZeile(wechseln, ausloeser), mitOben(12))
    }
    kamera.starten(bereit = { bauen() }, fehler = { melde(getString(R.string.kamera_fehlt)); zumChat() })
    beimLoesen(flaeche) { kamera.beenden() }
    return flaeche
}

/** Das Aufgenommene groß, mit Senden und Abbrechen; Abbrechen verwirft es und führt zur Kamera zurück. */
internal fun MainActivity.vorschauAnsicht(art: MessageKind, datei: File, chatId: String, zumChat: () -> Unit): View {
    val nochmal = { datei.delete(); zeige(kameraAnsicht(chatId, zumChat, art == MessageKind.Video)) }
    val flaeche = dunkleFlaeche(nochmal)
    val groesse = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    if (art == MessageKind.Image) {
        flaeche.addView(ZoomBild(this).apply { setImageBitmap(ladeBild(Uri.fromFile(datei))) }, groesse)
    } else {
        flaeche.addView(Videospieler(this).apply {
            ladeDatei(datei)
            setOnClickListener { if (laeuft) pause() else spielen() }
        }, groesse)
    }
    val meldung = spalte()
    lateinit var senden: Button
    val zweiter = knopf(getString(R.string.abbrechen), Art.AUF_DUNKEL) { nochmal() }
    senden = knopf(getString(R.string.senden), Art.GEFUELLT, R.drawable.symbol_send) {
        mediumSenden(art, datei, chatId, Medienquelle.Kamera, flaeche, zumChat, senden, zweiter, meldung)
    }
    val unten = spalte().apply { setPadding(dp(20), 0, dp(20), dp(20)) }
    unten.addView(meldung, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    unten.addView(knopfSpalte(senden, zweiter), mitOben(12))
    flaeche.addView(unten, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    return flaeche
}
