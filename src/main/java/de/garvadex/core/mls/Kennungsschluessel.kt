package de.garvadex.core.mls

/** Ein Schluesselpaar mit seiner Kennung. */
data class Kennungsschluessel(
    var kennung: String,
    var geheimerSchluessel: ByteArray,
    var oeffentlicherSchluessel: ByteArray
) {
    /**
     * Because the fields are ByteArrays, the generated equals and hashCode compare keys by
     * reference, not content.
     */
    companion object
}
