package de.garvadex.core

import de.garvadex.core.mls.garvadexMlsSelfTest
import de.garvadex.core.mls.garvadexMlsVersion

/**
 * Schlanker Zugriff auf die eingebettete native MLS-Bibliothek.
 */
object GarvadexCore {
    /** Version des eingebetteten MLS-Gerüsts. */
    fun mlsVersion(): String = garvadexMlsVersion()

    /** Führt den MLS-Selbsttest aus; `true` bei Erfolg. */
    fun mlsSelfTest(): Boolean = garvadexMlsSelfTest()
}
