/*
 * Loads the bundled Figtree font resources as typefaces when the class is constructed. It also
 * provides a bold monospace face.
 */
package de.garvadex.guard

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface

/** Die gebündelten Figtree-Schnitte und eine fette Monospace-Schrift für Code. */
internal class Schriften(context: Context) {
  private val res: Resources = context.resources
  val regular: Typeface = res.getFont(R.font.figtree_regular)
  val medium: Typeface = res.getFont(R.font.figtree_medium)
  val semibold: Typeface = res.getFont(R.font.figtree_semibold)
  val bold: Typeface = res.getFont(R.font.figtree_bold)
  val extrabold: Typeface = res.getFont(R.font.figtree_extrabold)
  /**
   * This face is built from the platform monospace family, not from a bundled resource.
   */
  val code: Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
}
