package de.garvadex.core.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Ein Symbol mit einer Zählmarke an seiner oberen rechten Ecke. Die Marke darf über den
 * Rand hinausragen.
 */
public class SymbolMitMarke(
    context: Context,
    private val symbol: View,
    public val marke: Zaehlmarke,
) : FrameLayout(context) {

    init {
        // Needed so the marke, laid out partly outside this view, is not cut at its edge.
        clipChildren = false
        clipToPadding = false
        addView(symbol)
        addView(marke)
    }

    /**
     * Size is the symbol's positive layout width or height, else the spec size in any mode; the
     * marke never adds to it.
     */
    override fun onMeasure(breite: Int, hoehe: Int) {
        val parameter = symbol.layoutParams
        val b = if (parameter != null && parameter.width > 0) {
            parameter.width
        } else {
            MeasureSpec.getSize(breite)
        }
        val h = if (parameter != null && parameter.height > 0) {
            parameter.height
        } else {
            MeasureSpec.getSize(hoehe)
        }
        symbol.measure(
            MeasureSpec.makeMeasureSpec(b, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
        )
        // Die Marke nimmt sich die Größe, die ihr Inhalt braucht.
        marke.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        setMeasuredDimension(b, h)
    }

    /**
     * With width 48 and a 20×16 marke, the marke spans 38..58 across and -8..8 down.
     */
    override fun onLayout(geaendert: Boolean, l: Int, t: Int, r: Int, b: Int) {
        symbol.layout(0, 0, width, height)
        val breite = marke.measuredWidth
        val hoehe = marke.measuredHeight
        // Mitten auf der Ecke, die Hälfte über dem Rand.
        marke.layout(
            width - breite / 2,
            -hoehe / 2,
            width - breite / 2 + breite,
            -hoehe / 2 + hoehe,
        )
    }
}
