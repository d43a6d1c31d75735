package de.garvadex.guard

import android.content.Context

import androidx.work.WorkerParameters

import de.garvadex.core.medien.MedienDienst
import de.garvadex.core.medienUebertragen

/** Überträgt ausstehende Medien, auch wenn die App nicht läuft. */
class Medienuebertragung(context: Context, parameter: WorkerParameters) :
  MedienDienst(context, parameter) {
  /**
   * Each run opens its own core, and use closes it even if the transfer throws.
   */
  override fun uebertrageOhneApp(): Boolean =
    guardKern(applicationContext).use { it.medienUebertragen() }
}
