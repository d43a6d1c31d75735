package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout

class Abschnittskarte(val karte: LinearLayout, private val activity: MainActivity) {
    private var zeilen = 0

    fun zeile(
        text: CharSequence,
        links: View? = null,
        rechts: View? = null,
        unter: View? = null,
        farbe: Int = Farbe.TEXT,
    ): LinearLayout {
        val aktivitaet = activity
        // Trennlinie vor jeder weiteren Zeile
        if (zeilen > 0) karte.addView(aktivitaet.linie(2, 2))
        zeilen += 1
        val reihe = aktivitaet.zeile().apply {
            minimumHeight = aktivitaet.dp(44)
            links?.let { addView(it.lose(), LinearLayout.LayoutParams(aktivitaet.dp(34), aktivitaet.dp(34)).apply { marginEnd = aktivitaet.dp(12) }) }
            // Zero width and weight 1 let the text fill the space between side views.
            addView(aktivitaet.text(text, aktivitaet.schriften.regular, 15f, farbe, 1.35f), LinearLayout.LayoutParams(0, -2, 1f))
            rechts?.let { addView(it.lose(), LinearLayout.LayoutParams(-2, -2).apply { marginStart = aktivitaet.dp(10) }) }
        }
        karte.addView(reihe, -1, -2)
        // The view below is not counted, so no separator precedes it.
        unter?.let { karte.addView(it.lose()) }
        return reihe
    }

    /**
     * Adds no separator and does not count as a row.
     */
    fun dazu(ansicht: View) {
        karte.addView(ansicht.lose())
    }
}
