/*
 * Issues, encodes and reads contact codes, which are 26-character random codes that double as the
 * secret for an encrypted, signed invitation preview. On issue, stelleAus hashes the code and
 * derives an AES-GCM key from it with HMAC-SHA256. It encrypts the preview as JSON under a fresh
 * nonce, then signs the hash, child id, expiry, nonce and ciphertext with the creator's key.
 * liesVorschau reverses those steps and returns null if any step fails. The other functions
 * normalise typed or scanned input and format the code for display, QR content and a share
 * message.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Kontaktcodes {
    const val LAENGE = 26
    const val SCHEMA = "garvadex://contact/"

    private const val ZEICHEN = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val KONTEXT = "garvadex-contact-preview-v1"
    private const val NONCE_BYTES = 12
    private const val SCHLUESSEL_BYTES = 32
    private const val TAG_BITS = 128

    data class Vorschau(
        val childAccountId: String,
        val creatorIdentityId: String,
        val creatorDisplayName: String,
        val childName: String,
        val accompanyingText: String?,
        val expiresAt: Long,
    )

    data class Ausgestellt(
        val code: String,
        val codeHash: String,
        val vorschau: Vorschau,
        val ciphertext: ByteArray,
        val nonce: ByteArray,
        val signatur: ByteArray,
    )

    fun neuerCode(): String {
        val random = SecureRandom()
        return (1..LAENGE)
            .map { ZEICHEN[random.nextInt(ZEICHEN.length)] }
            .joinToString("")
    }

    /**
     * Separators and case are dropped before checking, so "abcd-efgh …" is accepted. A lowercase o
     * becomes O, which is not in the alphabet, so that input yields null.
     */
    fun code(eingabe: String): String? {
        val normalisiert = eingabe
            .filter { it.isLetterOrDigit() }
            .uppercase()
        if (normalisiert.length != LAENGE || normalisiert.any { it !in ZEICHEN }) return null
        return normalisiert
    }

    /**
     * A 26-character code gives six groups of four and one of two, such as
     * ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23.
     */
    fun anzeige(code: String): String = code.chunked(4).joinToString("-")

    /**
     * Lowercase hex of SHA-256, always 64 characters.
     */
    fun hash(code: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(code.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun stelleAus(
        code: String,
        vorschau: Vorschau,
        geheimerSchluessel: ByteArray,
    ): Ausgestellt {
        val codeHash = hash(code)
        // The key depends only on the code, so a fresh random nonce is what keeps GCM from reusing
        // a key and nonce pair if a code is ever issued twice.
        val nonce = ByteArray(NONCE_BYTES).also { SecureRandom().nextBytes(it) }
        val ciphertext = verschluessele(code, nonce, kodiere(vorschau))
        val daten = signaturDaten(codeHash, vorschau.childAccountId, vorschau.expiresAt, nonce, ciphertext)
        return Ausgestellt(code, codeHash, vorschau, ciphertext, nonce, garvadexSignieren(geheimerSchluessel, daten))
    }

    fun liesVorschau(
        code: String,
        childAccountId: String,
        creatorIdentityId: String,
        creatorPublicKey: ByteArray,
        ciphertext: ByteArray,
        nonce: ByteArray,
        signatur: ByteArray,
    ): Vorschau? {
        // A wrong code or altered ciphertext makes GCM tag verification throw, and that failure is
        // turned into null here.
        val klartext = runCatching { entschluessele(code, nonce, ciphertext) }.getOrNull() ?: return null
        val vorschau = runCatching { lies(klartext) }.getOrNull() ?: return null
        // The signed bytes are rebuilt from the decrypted values. creatorIdentityId is covered
        // only indirectly, through the signed ciphertext.
        val daten = signaturDaten(hash(code), vorschau.childAccountId, vorschau.expiresAt, nonce, ciphertext)
        if (!garvadexPruefeSignatur(creatorPublicKey, daten, signatur)) {
            return null
        }
        // A valid signature alone is not enough: the preview must also name the child and creator
        // the caller expected.
        if (vorschau.childAccountId != childAccountId ||
            vorschau.creatorIdentityId != creatorIdentityId
        ) {
            return null
        }
        return vorschau
    }

    fun qrInhalt(code: String): String = "$SCHEMA$code"

    fun ausInhalt(inhalt: String): String? {
        val bereinigt = inhalt.trim()
        // Both the full URI and a bare code are accepted; the remainder goes through the same
        // normalisation as typed input.
        val ohnePraefix = if (bereinigt.startsWith(SCHEMA)) bereinigt.removePrefix(SCHEMA) else bereinigt
        return code(ohnePraefix)
    }

    fun teiltext(code: String, kindName: String, begleittext: String?): String = buildString {
        append("Einladung, sich mit ")
        append(kindName)
        append(" zu verbinden.")
        if (!begleittext.isNullOrBlank()) {
            append("\n\n")
            append(begleittext)
        }
        append("\n\nKontaktcode: ")
        append(anzeige(code))
        append("\n\nIn Garvadex Guard unter „Kontaktcode einlösen“ eingeben.\n\n")
        append(qrInhalt(code))
    }

    // HKDF-style derivation: extract with an all-zero salt, then one expand block with the context.
    private fun schluessel(code: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(SCHLUESSEL_BYTES), "HmacSHA256"))
        val codeSchluessel = mac.doFinal(code.toByteArray())
        mac.init(SecretKeySpec(codeSchluessel, "HmacSHA256"))
        mac.update(KONTEXT.toByteArray())
        mac.update(1.toByte())
        // HmacSHA256 yields exactly 32 bytes, so the copy keeps the whole output as an AES-256
        // key.
        return mac.doFinal().copyOf(SCHLUESSEL_BYTES)
    }

    private fun verschluessele(code: String, nonce: ByteArray, klartext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(schluessel(code), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // The output is the ciphertext with the 128-bit tag appended, so it is 16 bytes longer
        // than the JSON.
        return cipher.doFinal(klartext)
    }

    private fun entschluessele(code: String, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(schluessel(code), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        return cipher.doFinal(ciphertext)
    }

    // Length-prefixed fields so that no two field combinations produce the same signed bytes.
    private fun signaturDaten(
        codeHash: String,
        childAccountId: String,
        expiresAt: Long,
        nonce: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray = buildString {
        append("garvadex/contact-code/v1\n")
        feld(codeHash)
        feld(childAccountId)
        feld(expiresAt.toString())
        feld(Base64Text.kodiere(nonce))
        feld(Base64Text.kodiere(ciphertext))
    }.toByteArray()

    private fun StringBuilder.feld(wert: String) {
        // The prefix counts UTF-16 chars of the value, so "abc" becomes "3:abc\n".
        append(wert.length)
        append(':')
        append(wert)
        append('\n')
    }

    private fun kodiere(vorschau: Vorschau): ByteArray = JSONObject().apply {
        put("v", 1)
        put("childAccountId", vorschau.childAccountId)
        put("creatorIdentityId", vorschau.creatorIdentityId)
        put("creatorDisplayName", vorschau.creatorDisplayName)
        put("childName", vorschau.childName)
        // The key is left out when there is no text, so lies can tell null apart from an empty
        // string.
        vorschau.accompanyingText?.let { put("accompanyingText", it) }
        put("expiresAt", vorschau.expiresAt)
    }.toString().toByteArray()

    private fun lies(bytes: ByteArray): Vorschau? {
        val json = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: return null
        // optString returns an empty string for a missing key, so a missing child id is caught by
        // the blank check. The other missing fields become empty strings, and a missing expiry
        // becomes 0.
        val childAccountId = json.optString("childAccountId")
        if (childAccountId.isBlank()) return null
        return Vorschau(
            childAccountId = childAccountId,
            creatorIdentityId = json.optString("creatorIdentityId"),
            creatorDisplayName = json.optString("creatorDisplayName"),
            childName = json.optString("childName"),
            accompanyingText = if (json.has("accompanyingText")) json.optString("accompanyingText") else null,
            expiresAt = json.optLong("expiresAt"),
        )
    }
}
