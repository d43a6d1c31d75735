package de.garvadex.core.ui

import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.widget.TextView

/**
 * Die Schriftrolle einer Darstellung: welcher Schriftschnitt, wie groß, wie farbig —
 * und der Zeilenabstand.
 */
data class Schriftrolle(
    val schnitt: Typeface,
    /** sp. */
    val groesse: Float,
    val farbe: Int,
    /** Zeilenhöhe als Vielfaches der Schriftgröße; null = die Schrift bestimmt. */
    val zeilenhoehe: Float? = null
) {
    /**
     * Schreibt die Rolle auf ein TextView. [groesse] übersteuert die Rollengröße.
     */
    fun anwenden(ansicht: TextView, groesse: Float = this.groesse) {
        ansicht.typeface = schnitt
        ansicht.setTextSize(TypedValue.COMPLEX_UNIT_SP, groesse)
        ansicht.setTextColor(farbe)
        // Font padding is turned off so that only the font metrics and the line height below
        // determine spacing.
        ansicht.includeFontPadding = false
        zeilenhoehe?.let { faktor ->
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, groesse * faktor, ansicht.resources.displayMetrics
            ).toInt()
            // Before API 28, TextView has no lineHeight setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ansicht.lineHeight = px
            } else {
                // Adds the difference from the font's natural line height as extra spacing, which
                // may be negative. With a natural 38 px and a target of 48 px, 10 px is added.
                val natuerlich = ansicht.paint.getFontMetricsInt(null)
                if (px != natuerlich) ansicht.setLineSpacing((px - natuerlich).toFloat(), 1f)
            }
        }
    }
}
