package de.garvadex.guard

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.GewaehlteDatei
import de.garvadex.core.ui.Videospieler
import de.garvadex.core.ui.Wischflaeche
import de.garvadex.core.ui.ZoomBild

import java.util.concurrent.atomic.AtomicBoolean

/** Was die Galerievorschau zeigt; [galerieVorschauSenden] ändert es nach dem Versand. */
internal class Galeriestand(
    val dateien: MutableList<GewaehlteDatei>,
    val flaeche: Vollflaeche,
    val inhalt: FrameLayout,
    val stand: TextView,
    val meldung: LinearLayout,
    val zweiter: Button,
) {
    var aktuell = 0
    var nurNichtGesendete = false
    var laeuft = false
    /** Fällt beim Verlassen der Vorschau, dann endet der Versand nach der laufenden Datei. */
    val offen = AtomicBoolean(true)
    var senden: Button? = null
    var bild: ZoomBild? = null
    var steuerung: View? = null
    var baueLeiste: () -> Unit = {}
}

/**
 * Die gewählten Bilder und Videos zum Durchwischen; „N senden“ sendet sie nacheinander. Zu lange
 * Videos bleiben stehen und werden nicht gesendet.
 */
internal fun MainActivity.galerieVorschau(chatId: String, dateien: List<GewaehlteDatei>, zumChat: () -> Unit): View {
    lateinit var v: Galeriestand
    val flaeche = dunkleFlaeche { v.offen.set(false); zumChat() }
    val seite = spalte()
    flaeche.addView(seite, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    val kopf = zeile()
    kopf.addView(zurueckKnopf(flaeche.zurueck), LinearLayout.LayoutParams(dp(48), dp(48)))
    val titel = text("", schriften.semibold, 17f, Farbe.AUF_AKZENT)
    kopf.addView(titel)
    seite.addView(kopf)
    val inhalt = FrameLayout(this)
    val wisch = Wischflaeche(this).apply { addView(inhalt, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) }
    seite.addView(wisch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    val punkte = zeile().apply { gravity = Gravity.CENTER }
    val unten = spalte().apply { setPadding(dp(20), dp(10), dp(20), dp(20)) }
    seite.addView(punkte, mitOben(10))
    seite.addView(unten)
    val stand = metazeile("", Farbe.AUF_AKZENT, 14f)
    val meldung = spalte()
    val knoepfe = spalte()
    unten.addView(stand)
    unten.addView(meldung, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    unten.addView(knoepfe, mitOben(12))
    val zweiter = knopf(getString(R.string.zurueck), Art.AUF_DUNKEL) { flaeche.zurueck() }
    v = Galeriestand(dateien.toMutableList(), flaeche, inhalt, stand, meldung, zweiter)
    val einzeln = dateien.size == 1

    fun sende() {
        if (v.laeuft) return
        v.laeuft = true
        v.senden?.isEnabled = false
        v.zweiter.isEnabled = false
        zeigeMeldung(v.meldung, this, null)
        stand.text = getString(R.string.wird_vorbereitet)
        stand.visibility = View.VISIBLE
        val liste = v.dateien.filter { !it.zuLang }
        imHintergrund { galerieVorschauSenden(v, liste, chatId, einzeln, zumChat) }
    }

    v.baueLeiste = {
        val bilder = v.dateien.count { it.art == MessageKind.Image }
        val videos = v.dateien.size - bilder
        titel.text = listOfNotNull(
            if (bilder == 1) getString(R.string.medien_bild) else if (bilder > 1) getString(R.string.vorschau_bild_n, bilder) else null,
            if (videos == 1) getString(R.string.medien_video) else if (videos > 1) getString(R.string.vorschau_video_n, videos) else null,
        ).joinToString(" · ")
        punkte.removeAllViews()
        if (v.dateien.size > 1) v.dateien.forEachIndexed { i, d ->
            val farbe = if (i == v.aktuell) Farbe.AUF_AKZENT else if (d.zuLang) Farbe.WARNUNG else Farbe.GEDAEMPFT
            punkte.addView(punkt(farbe, 8), LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginStart = dp(4); marginEnd = dp(4) })
        }
        val lang = v.dateien.count { it.zuLang }
        // Until a send fails, the hint names the videos that stay behind; afterwards the failure is shown.
        if (lang > 0 && !v.nurNichtGesendete) {
            zeigeMeldung(meldung, this, if (lang == 1) getString(R.string.video_zu_lang_eins) else getString(R.string.video_zu_lang_n, lang))
        }
        val sendbar = v.dateien.size - lang
        v.senden = if (sendbar > 0) knopf(getString(R.string.galerie_senden_n, sendbar), Art.GEFUELLT, R.drawable.symbol_send) { sende() } else null
        knoepfe.removeAllViews()
        knoepfe.addView(knopfSpalte(v.senden, v.zweiter))
        if (!v.laeuft) stand.visibility = View.GONE
    }
    wisch.beiWisch = { richtung ->
        v.aktuell = (v.aktuell + richtung).coerceIn(0, v.dateien.lastIndex)
        zeigeBuehne(v)
        v.baueLeiste()
    }
    wisch.darfWischen = { v.bild?.vergroessert != true && !v.laeuft }
    zeigeBuehne(v)
    v.baueLeiste()
    return flaeche
}

/** Zeigt die aktuelle Datei auf der Bühne: ein Bild zum Vergrößern oder ein Video mit Abspielknopf. */
internal fun MainActivity.zeigeBuehne(v: Galeriestand) {
    v.inhalt.removeAllViews()
    v.steuerung = null
    val datei = v.dateien.getOrNull(v.aktuell) ?: return
    val voll = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    if (datei.art == MessageKind.Image) {
        val bild = v.bild ?: ZoomBild(this).also { v.bild = it }
        bild.setImageBitmap(ladeBild(datei.uri))
        v.inhalt.addView(bild.lose(), voll)
        return
    }
    val spieler = Videospieler(this).apply { ladeUri(datei.uri) }
    val knopf = knopf(getString(R.string.abspielen), Art.AUF_DUNKEL, R.drawable.symbol_play_arrow) {
        if (spieler.laeuft) spieler.pause() else spieler.spielen()
    }
    spieler.beiZustand = { laeuft -> knopf.text = getString(if (laeuft) R.string.pausieren else R.string.abspielen) }
    v.steuerung = knopf
    v.inhalt.addView(spieler, voll)
    v.inhalt.addView(knopf, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
}
