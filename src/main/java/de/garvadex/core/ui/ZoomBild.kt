/*
 * An ImageView drawn through its own matrix, where pinching and dragging both change bildMatrix by
 * post operations. After each change, begrenze centres or pins the image and writes the matrix to
 * imageMatrix. zoom is the scale relative to the fitted size, from 1 to 5. einpassen resets to a
 * centred fit with zoom 1 when a new bitmap arrives, the size changes or the user double-taps;
 * dragging works only while zoom is above 1.
 */
package de.garvadex.core.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * Bild, das bis zum Fünffachen vergrößert und verschoben werden kann.
 * Doppeltipp passt es wieder in den Rahmen ein.
 */
class ZoomBild(context: Context) : ImageView(context) {

    private val bildMatrix = Matrix()
    private var zoom = 1f

    private val skalierung = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Example: zoom 4 and scaleFactor 1.5 give 6, clamped to 5, so faktor is 1.25 and the
            // matrix grows only by what remains.
            val neu = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
            val faktor = neu / zoom
            zoom = neu
            bildMatrix.postScale(faktor, faktor, detector.focusX, detector.focusY)
            begrenze()
            return true
        }
    })

    private val gesten = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoom <= 1f) return false
            bildMatrix.postTranslate(-dx, -dy)
            begrenze()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean { einpassen(); return true }
    })

    init {
        scaleType = ScaleType.MATRIX
        // Both detectors see every event, and returning true keeps the whole gesture in this view.
        setOnTouchListener { _, event ->
            skalierung.onTouchEvent(event)
            gesten.onTouchEvent(event)
            true
        }
    }

    /** Ob das Bild über die Einpassung hinaus vergrößert ist. */
    val vergroessert get() = zoom > 1f

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Posted rather than run at once; einpassen returns while the size is still zero, and
        // onSizeChanged fits again later.
        post { einpassen() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        einpassen()
    }

    private fun einpassen() {
        val bild = drawable ?: return
        if (width == 0 || height == 0) return
        val bw = bild.intrinsicWidth.toFloat()
        val bh = bild.intrinsicHeight.toFloat()
        // Example: view 1000×800 and bitmap 2000×1000 give min(0.5, 0.8) = 0.5, an image of
        // 1000×500 shifted down by 150.
        val skala = minOf(width / bw, height / bh)
        bildMatrix.reset()
        bildMatrix.postScale(skala, skala)
        bildMatrix.postTranslate((width - bw * skala) / 2f, (height - bh * skala) / 2f)
        zoom = 1f
        imageMatrix = bildMatrix
    }

    private fun begrenze() {
        val bild = drawable ?: return
        val r = RectF(0f, 0f, bild.intrinsicWidth.toFloat(), bild.intrinsicHeight.toFloat())
        bildMatrix.mapRect(r)
        var dx = 0f; var dy = 0f
        // A narrower image is centred; a wider one has any gap at the left or right edge closed,
        // e.g. left at 100 gives dx -100.
        if (r.width() <= width) dx = (width - r.width()) / 2f - r.left
        else if (r.left > 0) dx = -r.left
        else if (r.right < width) dx = width - r.right
        if (r.height() <= height) dy = (height - r.height()) / 2f - r.top
        else if (r.top > 0) dy = -r.top
        else if (r.bottom < height) dy = height - r.bottom
        bildMatrix.postTranslate(dx, dy)
        imageMatrix = bildMatrix
    }
}
