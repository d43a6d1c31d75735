package de.garvadex.core.mls

/**
 * Ergebnis des Hinzufügens eines Mitglieds: das Welcome für den Neuen
 * sowie der Commit für die bisherigen Mitglieder.
 */
data class Aufnahme(
    var commit: ByteArray,
    var welcome: ByteArray,
    var epoche: ULong,
) {
    /**
     * Empty companion, so extension functions can be declared on Aufnahme.Companion.
     */
    companion object
}
