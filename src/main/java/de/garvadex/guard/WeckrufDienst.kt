package de.garvadex.guard

import de.garvadex.core.medien.OhneApp

/** Holt bei Weckrufen ab und merkt sich neue Weckruf-Adressen, auch ohne laufende App. */
class WeckrufDienst : de.garvadex.core.net.WeckrufDienst() {
  /**
   * Both overrides hold OhneApp.sperre, so fetching and storing an address never overlap.
   */
  override fun holeAbOhneApp() {
    synchronized(OhneApp.sperre) { guardKern(applicationContext).use { it.durchlauf() } }
  }

  override fun merkeAdresseOhneApp(token: String) {
    synchronized(OhneApp.sperre) {
      guardKern(applicationContext).use { it.weckrufAdresse(token) }
    }
  }
}
