package de.garvadex.guard

import android.content.Context
import android.widget.FrameLayout

import de.garvadex.core.ui.Rueckweg

/* Vollbild-Ebene, die ihren eigenen Rückweg mitbringt. */
internal class Vollflaeche(
  context: Context,
  override val zurueck: () -> Unit,
) : FrameLayout(context), Rueckweg
