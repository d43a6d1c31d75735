/*
 * Sends a gallery selection one file after another through Serienversand. Each image is first
 * converted into a new jpg raw file and each video into an mp4, and the target is deleted when
 * conversion does not finish. Afterwards the shared Galeriestand is updated on the foreground: the
 * chat opens on full success, otherwise the preview is rebuilt with the unsent files and a
 * message.
 */
package de.garvadex.guard

import android.view.View
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medien.GewaehlteDatei
import de.garvadex.core.medien.Serienversand
import de.garvadex.core.medienSenden

/** Versendet die ausgewählten Dateien nacheinander. Was nicht gesendet wurde, bleibt in der Vorschau
 * und wird mit einer Meldung erneut angeboten. */
internal suspend fun MainActivity.galerieVorschauSenden(
    v: Galeriestand,
    liste: List<GewaehlteDatei>,
    chatId: String,
    einzeln: Boolean,
    zumChat: () -> Unit,
) {
    // The weiter callback hands Serienversand the current value of v.offen at each call.
    val ergebnis = Serienversand.sende(
        liste,
        aufbereiten = { datei ->
            val ziel = neueRohdatei(this, if (datei.art == MessageKind.Image) "jpg" else "mp4")
            val erg = if (datei.art == MessageKind.Image) Aufbereitung.bild(
                this, datei.uri, ziel,
            ) else Aufbereitung.video(this, datei.uri, ziel)
            if (erg !is Aufbereitung.Ergebnis.Fertig) ziel.delete()
            erg
        },
        senden = { datei, angaben ->
            medienSenden(kern, chatId, datei.art, Medienquelle.Galerie, angaben)
        },
        weiter = { v.offen.get() },
    ) { fertig, gesamt ->
        if (gesamt > 1) {
            // Progress shows only for batches, e.g. fertig 2 and gesamt 5 sets the counted text,
            // while a single file shows nothing; post queues the change on the view.
            v.stand.post {
                v.stand.text = getString(R.string.wird_vorbereitet_n, fertig, gesamt)
            }
        }
    }
    // laeuft is cleared before the attachment check, so it is reset even when the preview has left
    // the window.
    imVordergrund {
        v.laeuft = false
        if (!v.flaeche.isAttachedToWindow) return@imVordergrund
        if (ergebnis.alleGesendet) {
            zumChat()
            return@imVordergrund
        }
        val verbleibende = ergebnis.nichtGesendet.toSet()
        // Keeps the order of v.dateien; dateien a, b, c with b.zuLang and nichtGesendet c gives
        // rest b, c.
        val rest =
            v.dateien.filter {
                it.zuLang ||
                    it in verbleibende
            }
        v.dateien.clear()
        v.dateien.addAll(rest)
        // The list may have shrunk, so the index restarts at the first remaining file.
        v.aktuell = 0
        v.nurNichtGesendete = true
        v.senden!!.visibility = View.GONE
        v.zweiter.isEnabled = true
        zeigeBuehne(v)
        v.baueLeiste()
        // A non-blank abweisung wins; otherwise a single send uses the first outcome's skip
        // reason, and a batch reports how many files remain.
        var meldung = ergebnis.abweisung?.takeIf { it.isNotBlank() }
        val ausgabe = ergebnis.ausgaenge.firstOrNull()?.second
        val grund = (ausgabe as? Serienversand.Ausgang.Uebersprungen)?.grund
        if (meldung == null) {
            if (einzeln && grund == Aufbereitung.Grund.ZuGross) {
                meldung =
                    getString(
                        if (rest.first().art == MessageKind.Video) {
                            R.string.video_zu_gross
                        } else {
                            R.string.datei_zu_gross
                        },
                    )
            } else {
                if (
                    einzeln &&
                    grund == Aufbereitung.Grund.ZuLang
                ) {
                    meldung =
                        getString(
                            R.string.video_zu_lang,
                        )
                } else {
                    if (einzeln) {
                        meldung =
                            getString(
                                R.string.datei_unlesbar,
                            )
                    } else if (rest.size == 1) {
                        meldung =
                            getString(
                                R.string.nicht_gesendet_eins,
                            )
                    } else {
                        meldung =
                            getString(
                                R.string.nicht_gesendet_n,
                                rest.size,
                            )
                    }
                }
            }
        }
        zeigeMeldung(v.meldung, this, meldung)
    }
}
