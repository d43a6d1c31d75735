/*
 * Builds the full-screen page for recording a voice message. The button column switches through
 * three states: ready to record, recording, and recorded with send or cancel. The current file is
 * held in datei. Leaving through the back action discards the recording, deletes that file and
 * returns to the chat. Detaching the page also discards the recording. The bereit lambda is the
 * state that stopping, cancelling and sending all return to.
 */
package de.garvadex.guard

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import de.garvadex.core.ui.Sprachaufnahme

import java.io.File

/** Eine Sprachnachricht für einen Chat: aufnehmen, beenden, dann senden oder verwerfen. */
internal fun MainActivity.sprachAnsicht(chatId: String, zumChat: () -> Unit): View {
    val aufnahme = Sprachaufnahme(this)
    var datei: File? = null
    // The back action discards any running recording, deletes the file if there is one, then goes
    // to the chat.
    val flaeche = Vollflaeche(this) { aufnahme.verwirf(); datei?.delete(); zumChat() }
    val zeit = titel(laufzeit(0), 44f).apply { gravity = Gravity.CENTER }
    val hinweis = spalte()
    val knoepfe = spalte()
    // lateinit because aufgenommen and stoppen call bereit before it is assigned at 319.
    lateinit var bereit: () -> Unit

    fun aufgenommen(fertig: File) {
        knoepfe.removeAllViews()
        lateinit var senden: View
        // The send button disables itself on the first tap, so it cannot send twice. The finishing
        // callback clears datei and returns to ready.
        senden = knopf(getString(R.string.senden), Art.GEFUELLT, R.drawable.symbol_send) {
            senden.isEnabled = false
            imHintergrund { aufnahmeAbschluss(fertig, chatId, zumChat, { datei = null; bereit() }, hinweis) }
        }
        knoepfe.addView(knopfSpalte(senden, knopf(getString(R.string.abbrechen), Art.UMRISS) { fertig.delete(); datei = null; bereit() }))
    }

    fun stoppen() {
        // Does nothing when no recording file exists. If stoppe fails, the file is deleted, the
        // page returns to ready and datei_unlesbar is shown.
        val fertig = datei ?: return
        if (aufnahme.stoppe()) return aufgenommen(fertig)
        fertig.delete()
        datei = null
        bereit()
        zeigeMeldung(hinweis, this, getString(R.string.datei_unlesbar))
    }

    bereit = {
        zeit.text = laufzeit(0)
        knoepfe.removeAllViews()
        knoepfe.addView(knopfSpalte(knopf(getString(R.string.aufnahme_starten), Art.GEFUELLT, R.drawable.symbol_mic) {
            val neu = neueRohdatei(this, "m4a")
            // starte gets one callback that updates the time text and one that runs stoppen. If it
            // fails, the unused new file is deleted and mikrofon_verboten is shown.
            if (aufnahme.starte(neu, { zeit.text = laufzeit(it) }) { stoppen() }) {
                datei = neu
                zeigeMeldung(hinweis, this, null)
                knoepfe.removeAllViews()
                knoepfe.addView(knopfSpalte(knopf(getString(R.string.kamera_stoppen), Art.GEFUELLT, R.drawable.symbol_stop) { stoppen() }))
            } else {
                neu.delete()
                zeigeMeldung(hinweis, this, getString(R.string.mikrofon_verboten))
            }
        }))
    }
    bereit()
    val inhalt = spalte()
    inhalt.addView(zeit, mitOben(40))
    inhalt.addView(hinweis, mitOben(24))
    val seite = unterseite(getString(R.string.medien_sprachnachricht), inhalt, flaeche.zurueck, unten = knoepfe)
    flaeche.addView(seite, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    // The page border colour is copied from the subpage onto the outer surface.
    flaeche.setTag(R.id.randfarbe, seite.getTag(R.id.randfarbe))
    beimLoesen(flaeche) { aufnahme.verwirf() }
    return flaeche
}
