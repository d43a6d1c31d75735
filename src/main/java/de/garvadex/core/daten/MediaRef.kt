/*
 * Describes one encrypted media item: its id, key, nonce prefix, ciphertext SHA-256 digest, size,
 * MIME type and optional duration, dimensions and thumbnail. Equality goes by array contents, not
 * array identity.
 */
package de.garvadex.core.daten

import de.garvadex.core.Hex

data class MediaRef(
    val mediaId: String,
    val key: ByteArray,
    val noncePrefix: ByteArray,
    val ciphertextSha256: ByteArray,
    val size: Long,
    val mimeType: String,
    val durationMs: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    /** Optionales Vorschaubild; null, wenn keins vorliegt. */
    val thumbnail: ByteArray? = null,
) {
    /**
     * Computed on each access from ciphertextSha256 via Hex.ausBytes, so it always reflects the
     * array's current bytes.
     */
    val sha: String get() = Hex.ausBytes(ciphertextSha256)

    // Byte-Arrays nach Inhalt statt nach Identität vergleichen.
    override fun equals(other: Any?): Boolean =
        other is MediaRef &&
            other.mediaId == mediaId &&
            other.ciphertextSha256.contentEquals(ciphertextSha256) &&
            other.key.contentEquals(key) &&
            other.noncePrefix.contentEquals(noncePrefix) &&
            other.size == size &&
            other.mimeType == mimeType &&
            other.durationMs == durationMs &&
            other.width == width &&
            other.height == height &&
            other.thumbnail.contentEquals(thumbnail)

    /**
     * Hashes only mediaId and the digest's contents. Refs that are equal under equals always share
     * these, so hashing stays consistent with equals.
     */
    override fun hashCode(): Int = 31 * mediaId.hashCode() + ciphertextSha256.contentHashCode()
}
