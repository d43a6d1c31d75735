package de.garvadex.core.daten

/**
 * Eine Guardian-Einladung samt Signatur.
 *
 * [equals] und [hashCode] vergleichen nur über den [code], damit kein Byte-Vergleich des
 * Signatur-Arrays nötig ist; [toString] gibt die Signatur inhaltlich aus.
 */
data class Einladung(
    val code: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val children: List<EingeladenesKind>,
    val expiresAt: Long,
    val signature: ByteArray,
) {
    /**
     * Two invitations with the same code are equal even if children, expiry or signature differ,
     * so a set keeps only one.
     */
    override fun equals(other: Any?) = other is Einladung && other.code == code
    /**
     * Hashes only the code to stay consistent with equals.
     */
    override fun hashCode() = code.hashCode()
    override fun toString() =
        "Einladung(code=$code, creatorIdentityId=$creatorIdentityId, " +
            "creatorDisplayName=$creatorDisplayName, children=$children, " +
            "expiresAt=$expiresAt, signature=${signature.contentToString()})"
}
