/*
 * Applies one fixed typeface to a text span, both when the text is measured and when it is drawn.
 */
package de.garvadex.guard

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Setzt für den Textabschnitt einen festen Schriftschnitt. */
internal class SchnittSpan(private val schnitt: Typeface) : MetricAffectingSpan() {
  override fun updateDrawState(tp: TextPaint) {
    tp.typeface = schnitt
  }

  /**
   * Using the same face for measuring keeps the layout widths matched to the drawn glyphs.
   */
  override fun updateMeasureState(tp: TextPaint) {
    tp.typeface = schnitt
  }
}
