package de.garvadex.core

import java.security.SecureRandom

/**
 * Hex-Kodierung in Kleinbuchstaben.
 */
object Hex {
    private const val ZIFFERN = "0123456789abcdef"

    fun ausBytes(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The 0xF mask removes sign extension, so byte -1 gives "ff".
            sb.append(ZIFFERN[(b.toInt() shr 4) and 0xF])
            sb.append(ZIFFERN[b.toInt() and 0xF])
        }
        return sb.toString()
    }

    /**
     * With an odd length the last character is ignored. A character outside 0-9 and a-f gives -1,
     * which is not rejected and sets extra bits.
     */
    fun zuBytes(text: String): ByteArray {
        val kap = text.length / 2
        val bytes = ByteArray(kap)
        for (i in 0 until kap) {
            val hoch = ZIFFERN.indexOf(text[i * 2])
            val tief = ZIFFERN.indexOf(text[i * 2 + 1])
            bytes[i] = ((hoch shl 4) or tief).toByte()
        }
        return bytes
    }

    /**
     * 16 random bytes give 32 hex characters.
     */
    fun neueKennzeichnung(): String {
        val b = ByteArray(16)
        SecureRandom().nextBytes(b)
        return ausBytes(b)
    }
}
