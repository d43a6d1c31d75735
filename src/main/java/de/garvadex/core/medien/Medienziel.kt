package de.garvadex.core.medien

import java.io.FileNotFoundException
import java.security.NoSuchAlgorithmException

/**
 * Ein Ziel, das offene Medienaufträge überträgt.
 */
fun interface Medienziel {
    /**
     * Überträgt offene Medien.
     *
     * @return true, wenn nach diesem Versuch keine Medienaufträge mehr offen sind
     */
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    fun uebertrage(): Boolean
}
