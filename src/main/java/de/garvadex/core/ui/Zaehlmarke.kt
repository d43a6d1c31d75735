/*
 * A pill-shaped count badge: a single-line white text on a GradientDrawable whose corner radius
 * follows the view height. It starts hidden, and setze shows it only when zaehlmarkenText returns
 * text for the count. onMeasure widens it to at least its height, so short text gives a circle and
 * longer text a pill.
 */
package de.garvadex.core.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import de.garvadex.core.daten.zaehlmarkenText

/**
 * Runde Zählmarke auf dem Bildschirm.
 *
 * Nimmt keine Berührungen an, ist nicht fokussierbar und für
 * Bedienhilfen ausgeblendet.
 */
class Zaehlmarke(
    context: Context,
    farbe: Int,
    schrift: Typeface,
    groesseSp: Float,
    hoeheDp: Int,
    innenDp: Int,
) : TextView(context) {
    /**
     * Kept as a field so onSizeChanged can adjust its corner radius after layout.
     */
    private val flaeche = GradientDrawable().apply { setColor(farbe) }

    init {
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
        typeface = schrift
        setTextSize(TypedValue.COMPLEX_UNIT_SP, groesseSp)
        includeFontPadding = false
        maxLines = 1
        background = flaeche
        minHeight = Ui.dp(context, hoeheDp)
        // Sets the View minimum as well as the TextView minimum above, both to the same height.
        minimumHeight = Ui.dp(context, hoeheDp)
        setPadding(Ui.dp(context, innenDp), 0, Ui.dp(context, innenDp), 0)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        visibility = GONE
    }

    /** Ohne Text aus zaehlmarkenText bleibt die Marke versteckt. */
    fun setze(anzahl: Int) {
        val t = zaehlmarkenText(anzahl)
        if (t == null) {
            visibility = GONE
        } else {
            text = t
            visibility = VISIBLE
        }
    }

    override fun onMeasure(breite: Int, hoehe: Int) {
        super.onMeasure(breite, hoehe)
        // Example: measured 20 wide and 24 high becomes 24 by 24, while 40 by 24 stays unchanged.
        val m = maxOf(measuredWidth, measuredHeight)
        // Mindestens so breit wie hoch, damit die Marke rund bleibt.
        if (measuredWidth < measuredHeight) setMeasuredDimension(m, m)
    }

    override fun onSizeChanged(w: Int, h: Int, altW: Int, altH: Int) {
        super.onSizeChanged(w, h, altW, altH)
        // Half the height makes the short ends semicircular, e.g. height 24 gives radius 12.
        flaeche.cornerRadius = h / 2f
    }
}
