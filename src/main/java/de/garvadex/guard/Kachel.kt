/*
 * Holds a view together with an image view, private to this file.
 */
package de.garvadex.guard

import android.view.View
import android.widget.ImageView

private class Kachel(val ansicht: View, val bild: ImageView)
