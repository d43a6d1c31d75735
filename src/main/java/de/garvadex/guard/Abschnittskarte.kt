/*
 * Appends rows to the given card layout through helpers of the activity; zeile adds a separator
 * before every row but the first, then the row and an optional view beneath it.
 */
package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout

class Abschnittskarte(val karte: LinearLayout, private val activity: MainActivity) {
    /**
     * Counts rows added by zeile; dazu leaves it unchanged, so views it adds never trigger a
     * separator.
     */
    private var zeilen = 0

    fun zeile(
        text: CharSequence,
        links: View? = null,
        rechts: View? = null,
        unter: View? = null,
        farbe: Int = Farbe.TEXT,
    ): LinearLayout {
        // Trennlinie vor jeder weiteren Zeile
        if (zeilen > 0) karte.addView(activity.linie(2, 2))
        zeilen += 1
        val reihe = activity.zeile().apply {
            minimumHeight = activity.dp(44)
            links?.let { addView(it.lose(), LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)).apply { marginEnd = activity.dp(12) }) }
            // Zero width with weight 1 lets the text fill the space left between the optional side
            // views.
            addView(activity.text(text, activity.schriften.regular, 15f, farbe, 1.35f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            rechts?.let { addView(it.lose(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = activity.dp(10) }) }
        }
        karte.addView(reihe, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        unter?.let { karte.addView(it.lose()) }
        return reihe
    }

    fun dazu(ansicht: View) {
        karte.addView(ansicht.lose())
    }
}
