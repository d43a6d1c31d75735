/*
 * Converts bytes to and from single-line Base64 text through android.util.Base64 with the NO_WRAP
 * flag.
 */
package de.garvadex.core

/**
 * Base64 ohne Zeilenumbrüche, über `android.util.Base64`.
 */
object Base64 {
    fun kodiere(bytes: ByteArray): String =
        android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

    /**
     * Malformed Base64 input makes android.util.Base64.decode throw IllegalArgumentException.
     */
    fun dekodiere(text: String): ByteArray =
        android.util.Base64.decode(text, android.util.Base64.NO_WRAP)
}
