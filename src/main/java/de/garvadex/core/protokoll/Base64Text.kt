package de.garvadex.core.protokoll

import java.util.Base64

/**
 * Base64 (Standardalphabet, mit Padding) als textformatierter Byte-Transport.
 */
object Base64Text {
    fun kodiere(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, instead
     * of failing.
     */
    fun lies(text: String): ByteArray = Base64.getMimeDecoder().decode(text)

    /** URL-festes Base64 (mit Padding), etwa für QR-/Link-Inhalte ([Einladungen.qrInhalt]). */
    fun kodiereUrl(bytes: ByteArray): String = Base64.getUrlEncoder().encodeToString(bytes)

    fun liesUrl(text: String): ByteArray {
        // The URL decoder throws on any foreign character, including whitespace.
        val url = Base64.getUrlDecoder()
        // Leerraum (etwa Zeilenumbrüche aus Mails) wird vor dem Dekodieren entfernt.
        return url.decode(text.filterNot { it.isWhitespace() })
    }
}
