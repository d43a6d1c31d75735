package de.garvadex.core.mls

/** Eigener Mitgliedsstand einer Epoche. */
data class Epochenstand(
    var id: ULong,
    var daten: ByteArray,
) {
    /**
     * Empty companion, so extension functions can be declared on Epochenstand.Companion.
     */
    companion object
}
