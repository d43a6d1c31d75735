/*
 * Draws a filled polygon from a flat array of x,y pairs given in units of a 24-by-24 grid. The
 * shape is scaled by the same factor on both axes and centred in its bounds. Each call to draw
 * builds the path again from the current bounds. Each access to a companion property such as
 * SENDEN builds a new instance, so alpha or a colour filter set on one icon does not reach the
 * others.
 */
package de.garvadex.core.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Ein gefülltes Bild aus einer Handvoll Ecken auf einem 24er Raster, das quadratisch
 * in die Mitte des Zeichenfelds skaliert wird.
 */
public class Symbol private constructor(
    private val punkte: FloatArray,
) : Drawable() {

    /**
     * Dark grey fill by default; setAlpha and setColorFilter change this one paint, and every
     * later draw uses it.
     */
    private val stift = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.DKGRAY
    }

    override fun draw(canvas: Canvas) {
        val kasten = bounds
        // The smaller side sets the scale so the square grid fits: bounds 48 by 96 give 48 / 24 =
        // 2 pixels per grid unit.
        val skala = minOf(kasten.width(), kasten.height()) / RASTER
        // Spare room is split evenly to centre the grid: for 48 by 96, x gets (48 - 48) / 2 = 0
        // and y gets (96 - 48) / 2 = 24.
        val ursprung = kasten.left + (kasten.width() - RASTER * skala) / 2f
        val ursprungY = kasten.top + (kasten.height() - RASTER * skala) / 2f

        val pfad = Path()
        var erster = true
        var i = 0
        // The array is read in steps of two, as x then y; the first pair starts the outline and
        // each later pair adds an edge to it.
        while (i < punkte.size) {
            val x = ursprung + punkte[i] * skala
            val y = ursprungY + punkte[i + 1] * skala
            if (erster) {
                pfad.moveTo(x, y)
                erster = false
            } else {
                pfad.lineTo(x, y)
            }
            i += 2
        }
        // Closing adds the edge from the last point back to the first.
        pfad.close()
        canvas.drawPath(pfad, stift)
    }

    override fun setAlpha(alpha: Int) {
        stift.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        stift.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because anti-aliased edges and the area outside the shape are not
     * opaque.
     */
    @Deprecated("Von Drawable verlangt")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    public companion object {

        /** Das Raster, in dessen Einheiten die Punkte stehen. */
        private const val RASTER = 24f

        /** Der Pfeil der Sendeschaltfläche. */
        public val SENDEN: Symbol
            get() = Symbol(
                floatArrayOf(
                    2.01f, 21f,
                    23f, 12f,
                    2.01f, 3f,
                    2f, 10f,
                    17f, 12f,
                    2f, 14f,
                ),
            )

        /** Ein Pluszeichen. */
        public val ANHAENGEN: Symbol
            get() = Symbol(
                floatArrayOf(
                    11f, 5f,
                    13f, 5f,
                    13f, 11f,
                    19f, 11f,
                    19f, 13f,
                    13f, 13f,
                    13f, 19f,
                    11f, 19f,
                    11f, 13f,
                    5f, 13f,
                    5f, 11f,
                    11f, 11f,
                ),
            )

        /** Ein nach links zeigender Pfeil. */
        public val ZURUECK: Symbol
            get() = Symbol(
                floatArrayOf(
                    20f, 11f,
                    7.83f, 11f,
                    13.42f, 5.41f,
                    12f, 4f,
                    4f, 12f,
                    12f, 20f,
                    13.41f, 18.59f,
                    7.83f, 13f,
                    20f, 13f,
                ),
            )
    }
}
