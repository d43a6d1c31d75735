package de.garvadex.guard

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medien.GewaehlteDatei
import de.garvadex.core.medien.Serienversand
import de.garvadex.core.medienSenden
import de.garvadex.core.ui.ZoomBild
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Versendet die ausgewählten Dateien nacheinander. Was nicht gesendet wurde, bleibt in der Vorschau
 * und wird mit einer Meldung erneut angeboten. */
internal suspend fun galerieVorschauSenden(
    `$liste`: List<GewaehlteDatei>,
    `this$0`: MainActivity,
    `$chatId`: String,
    `$offen`: AtomicBoolean,
    `$stand`: TextView,
    `$laeuft`: Ref.BooleanRef,
    `$flaeche`: Vollflaeche,
    `$zumChat`: Function0<Unit>,
    `$dateien`: MutableList<GewaehlteDatei>,
    `$aktuell`: Ref.IntRef,
    `$nurNichtGesendete`: Ref.BooleanRef,
    `$senden`: Ref.ObjectRef<Button?>,
    `$zweiter`: Button,
    `$baueLeiste`: Ref.ObjectRef<Function0<Unit>?>,
    `$einzeln`: Boolean,
    `$inhalt`: FrameLayout,
    `$bild`: Ref.ObjectRef<ZoomBild?>,
    `$steuerung`: Ref.ObjectRef<View?>,
    `$meldung`: LinearLayout,
) {
    val ergebnis = Serienversand.sende(
        `$liste`,
        aufbereiten = { datei ->
            val ziel = neueRohdatei(`this$0`, if (datei.art == MessageKind.Image) "jpg" else "mp4")
            val erg = if (datei.art == MessageKind.Image) Aufbereitung.bild(
                `this$0`, datei.uri, ziel,
            ) else Aufbereitung.video(`this$0`, datei.uri, ziel)
            if (erg !is Aufbereitung.Ergebnis.Fertig) ziel.delete()
            erg
        },
        senden = { datei, angaben ->
            medienSenden(`this$0`.kern, `$chatId`, datei.art, Medienquelle.Galerie, angaben)
        },
        weiter = { `$offen`.get() },
    ) { fertig, gesamt ->
        if (gesamt > 1) {
            `$stand`.post {
                `$stand`.text = `this$0`.getString(R.string.wird_vorbereitet_n, fertig, gesamt)
            }
        }
    }
    `this$0`.imVordergrund {
        // Reset before the attachment check, so a detached surface never leaves the flag set.
        `$laeuft`.element = false
        if (!`$flaeche`.isAttachedToWindow) return@imVordergrund
        if (ergebnis.alleGesendet) {
            `$zumChat`.invoke()
            return@imVordergrund
        }
        // Keeps over-long files plus unsent ones, in their original order. The set makes lookups
        // constant-time.
        val verbleibende = ergebnis.nichtGesendet.toSet()
        val rest =
            `$dateien`.filter {
                it.zuLang ||
                    it in verbleibende
            }
        `$dateien`.clear()
        `$dateien`.addAll(rest)
        // The preview restarts at the first remaining file and shows only unsent ones. The send
        // button is hidden.
        `$aktuell`.element = 0
        `$nurNichtGesendete`.element = true
        `$senden`.element!!.visibility = View.GONE
        `$zweiter`.isEnabled = true
        galerieVorschauZeigeBuehne(
            `$inhalt`,
            `$bild`,
            `$steuerung`,
            `$dateien`,
            `$aktuell`,
            `this$0`,
        )
        `$baueLeiste`.element!!.invoke()
        // A non-blank rejection text overrides every derived message below.
        var meldung = ergebnis.abweisung?.takeIf { it.isNotBlank() }
        // Only the first outcome's skip reason is read, and it is used only when a single file was
        // chosen.
        val ausgabe = ergebnis.ausgaenge.firstOrNull()?.second
        val grund = (ausgabe as? Serienversand.Ausgang.Uebersprungen)?.grund
        if (meldung == null) {
            if (`$einzeln` && grund == Aufbereitung.Grund.ZuGross) {
                meldung =
                    `this$0`.getString(
                        if (rest.first().art == MessageKind.Video) {
                            R.string.video_zu_gross
                        } else {
                            R.string.datei_zu_gross
                        },
                    )
            } else {
                if (
                    `$einzeln` &&
                    grund == Aufbereitung.Grund.ZuLang
                ) {
                    meldung =
                        `this$0`.getString(
                            R.string.video_zu_lang,
                        )
                } else {
                    if (`$einzeln`) {
                        meldung =
                            `this$0`.getString(
                                R.string.datei_unlesbar,
                            )
                    } else if (rest.size == 1) {
                        meldung =
                            `this$0`.getString(
                                R.string.nicht_gesendet_eins,
                            )
                    } else {
                        meldung =
                            `this$0`.getString(
                                R.string.nicht_gesendet_n,
                                rest.size,
                            )
                    }
                }
            }
        }
        galerieVorschauZeigeMeldung(`$meldung`, `this$0`, meldung)
    }
}
