package de.garvadex.core.net

/** Eine Einreichung an den Server; Gleichheit richtet sich nur nach der Nutzlast. */
data class Einreichung(
    val kind: String,
    val payload: ByteArray,
    val recipientDeviceId: String? = null,
) {
    /**
     * kind and recipientDeviceId are ignored, so equal payload bytes compare equal.
     */
    override fun equals(other: Any?) = other is Einreichung && other.payload.contentEquals(payload)
    override fun hashCode() = payload.contentHashCode()
}
