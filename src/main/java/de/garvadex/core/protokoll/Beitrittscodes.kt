/*
 * Creates, formats and parses 26-character join codes, and encrypts and signs a group preview that
 * only a holder of the code can read. Issuing runs stelleAus, which derives an AES-GCM key from
 * the code, encrypts the JSON-encoded preview under a fresh nonce, and signs the code's hash
 * together with the group id, expiry, nonce and ciphertext. Reading runs liesVorschau, which
 * repeats those steps in reverse and returns null on any mismatch or failure. The remaining
 * helpers normalise user input, build QR and share text, and check accompanying text length.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Beitrittscodes und ihre Vorschau.
 *
 * Die Vorschau wird mit einem aus dem Code abgeleiteten Schlüssel verschlüsselt und vom Aussteller
 * signiert; der Code selbst wird nur als Hash in die Signaturdaten aufgenommen.
 */
object Beitrittscodes {

  const val SCHEMA = "garvadex://join/"
  const val LAENGE = 26
  const val GUELTIG_MS = 24 * 60 * 60 * 1000L
  const val BEGLEITTEXT_MAX = 160

  private const val ZEICHEN = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
  private const val KONTEXT = "garvadex-join-preview-v1"
  private const val NONCE_BYTES = 12
  private const val TAG_BITS = 128
  private const val SCHLUESSEL_BYTES = 32
  private const val ABLAUF_TOLERANZ_MS = 1_000L

  data class Ausgestellt(
    val code: String,
    val codeHash: String,
    val vorschau: Vorschau,
    val ciphertext: ByteArray,
    val nonce: ByteArray,
    val signatur: ByteArray
  )

  data class Vorschau(
    val groupId: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val groupName: String,
    val accompanyingText: String?,
    val expiresAt: Long
  )

  fun neuerCode(): String {
    val zufall = SecureRandom()
    return (1..LAENGE).map { ZEICHEN[zufall.nextInt(ZEICHEN.length)] }.joinToString("")
  }

  /** Nimmt Codes mit oder ohne eingefügte Leerzeichen/Bindestriche an. */
  fun code(eingabe: String): String? {
    // Lowercase input is accepted, and separators such as spaces or hyphens are dropped; non-ASCII
    // letters survive this filter but fail the ZEICHEN check below.
    val codeWert = eingabe.filter { it.isLetterOrDigit() }.uppercase()
    return codeWert.takeIf { it.length == LAENGE && it.all { zeichen -> zeichen in ZEICHEN } }
  }

  /**
   * A 26-character code becomes six groups of four and a final pair, e.g.
   * "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-23".
   */
  fun anzeige(code: String): String = code.chunked(4).joinToString("-")

  /**
   * Produces 64 lowercase hex characters; this hash, not the code, goes into the signed data.
   */
  fun hash(code: String): String =
    MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).joinToString("") { "%02x".format(it) }

  fun begleittext(eingabe: String): String? {
    val wert = eingabe.trim()
    if (wert.isEmpty()) return null
    // Counts code points rather than UTF-16 units, so a character outside the BMP counts once; the
    // same limit is checked again in lies.
    if (wert.codePointCount(0, wert.length) > BEGLEITTEXT_MAX) {
      throw IllegalArgumentException("Der Begleittext darf höchstens $BEGLEITTEXT_MAX Zeichen lang sein.")
    }
    return wert
  }

  fun stelleAus(
    code: String,
    vorschau: Vorschau,
    geheimerSchluessel: ByteArray
  ): Ausgestellt {
    val codeHash = hash(code)
    // A new random nonce per call keeps two issues of the same code from reusing a nonce under the
    // same derived key.
    val nonce = ByteArray(NONCE_BYTES).apply { SecureRandom().nextBytes(this) }
    val klartext = kodiere(vorschau)
    val ciphertext = verschluessele(code, nonce, klartext)
    val signatur = garvadexSignieren(
      geheimerSchluessel,
      signaturDaten(codeHash, vorschau.groupId, vorschau.expiresAt, nonce, ciphertext)
    )
    return Ausgestellt(code, codeHash, vorschau, ciphertext, nonce, signatur)
  }

  fun liesVorschau(
    code: String,
    groupId: String,
    creatorIdentityId: String,
    creatorPublicKey: ByteArray,
    expiresAt: Long,
    ciphertext: ByteArray,
    nonce: ByteArray,
    signatur: ByteArray
  ): Vorschau? {
    // Rejects early when the key does not yield the claimed identity; a throwing derivation also
    // yields null.
    if (runCatching { garvadexKennungAusSchluessel(creatorPublicKey) }.getOrNull() != creatorIdentityId) {
      return null
    }
    val klartext = runCatching { entschluessele(code, nonce, ciphertext) }.getOrNull() ?: return null
    val vorschau = runCatching { lies(klartext) }.getOrNull() ?: return null
    // The signed data is rebuilt from the decrypted preview's groupId and expiresAt, so it only
    // verifies if those match what the issuer signed.
    val signaturGueltig = runCatching {
      garvadexPruefeSignatur(
        creatorPublicKey,
        signaturDaten(hash(code), vorschau.groupId, vorschau.expiresAt, nonce, ciphertext),
        signatur
      )
    }.getOrDefault(false)
    if (!signaturGueltig) return null
    // Caller-supplied values must agree with the signed preview; expiry may differ by less than
    // one second, so 999 ms passes and 1000 ms fails.
    if (
      vorschau.groupId != groupId ||
      vorschau.creatorIdentityId != creatorIdentityId ||
      kotlin.math.abs(vorschau.expiresAt - expiresAt) >= ABLAUF_TOLERANZ_MS
    ) {
      return null
    }
    return vorschau
  }

  fun qrInhalt(code: String): String = SCHEMA + code

  fun ausInhalt(inhalt: String): String? {
    val wert = inhalt.trim()
    // Accepts either the full QR content or a bare code, so both routes go through the same
    // validation.
    val rohcode = if (wert.startsWith(SCHEMA)) wert.removePrefix(SCHEMA) else wert
    return code(rohcode)
  }

  fun teiltext(code: String, gruppenname: String, begleittext: String?): String = buildString {
    append("Einladung in die Gruppe „")
    append(gruppenname)
    append("“.")
    // A null or whitespace-only accompanying text leaves out the whole paragraph.
    if (!begleittext.isNullOrBlank()) {
      append("\n\n")
      append(begleittext)
    }
    append("\n\nBeitrittscode: ")
    append(anzeige(code))
    append("\n\nIn Garvadex Guard unter „Beitrittscode einlösen“ eingeben.\n\n")
    append(qrInhalt(code))
  }

  /**
   * Two HMAC-SHA256 rounds: the first, keyed with a fixed 32-byte key, turns the code into
   * intermediate key material; the second, keyed with that material, runs over the context string
   * and the byte 1, giving a 32-byte AES-256 key.
   */
  private fun schluessel(code: String): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(ByteArray(SCHLUESSEL_BYTES), "HmacSHA256"))
    val ikm = mac.doFinal(code.toByteArray())
    mac.init(SecretKeySpec(ikm, "HmacSHA256"))
    mac.update(KONTEXT.toByteArray())
    mac.update(1)
    return mac.doFinal().copyOf(SCHLUESSEL_BYTES)
  }

  private fun verschluessele(code: String, nonce: ByteArray, klartext: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(schluessel(code), "AES"), GCMParameterSpec(TAG_BITS, nonce))
      doFinal(klartext)
    }

  private fun entschluessele(code: String, nonce: ByteArray, ciphertext: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
      // A wrong code produces a different key, so GCM tag checking throws here, and liesVorschau
      // turns that into null.
      init(Cipher.DECRYPT_MODE, SecretKeySpec(schluessel(code), "AES"), GCMParameterSpec(TAG_BITS, nonce))
      doFinal(ciphertext)
    }

  private fun signaturDaten(
    codeHash: String,
    groupId: String,
    expiresAt: Long,
    nonce: ByteArray,
    ciphertext: ByteArray
  ): ByteArray = buildString {
    // Each field is length-prefixed so field boundaries cannot shift, e.g. "abc" becomes
    // "3:abc\n".
    append("garvadex/join-code/v1\n")
    anhaengenFeld(codeHash)
    anhaengenFeld(groupId)
    anhaengenFeld(expiresAt.toString())
    anhaengenFeld(Base64Text.kodiere(nonce))
    anhaengenFeld(Base64Text.kodiere(ciphertext))
  }.toByteArray()

  private fun StringBuilder.anhaengenFeld(wert: String) {
    append(wert.length)
    append(':')
    append(wert)
    append('\n')
  }

  private fun kodiere(vorschau: Vorschau): ByteArray = JSONObject().apply {
    put("v", 1)
    put("groupId", vorschau.groupId)
    put("creatorIdentityId", vorschau.creatorIdentityId)
    put("creatorDisplayName", vorschau.creatorDisplayName)
    put("groupName", vorschau.groupName)
    // A null text is left out of the JSON entirely; lies treats both an absent key and JSON null
    // as no text.
    vorschau.accompanyingText?.let { put("accompanyingText", it) }
    put("expiresAt", vorschau.expiresAt)
  }.toString().toByteArray()

  private fun lies(bytes: ByteArray): Vorschau? {
    val json = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: return null
    // optString returns an empty string for absent keys, so blank groupId or groupName fail here;
    // a missing creatorIdentityId stays empty and fails the comparison in liesVorschau.
    val groupId = json.optString("groupId")
    val groupName = json.optString("groupName")
    if (groupId.isBlank() || groupName.isBlank()) return null
    val begleittext = if (json.has("accompanyingText") && !json.isNull("accompanyingText")) {
      json.getString("accompanyingText")
    } else {
      null
    }
    if (begleittext != null && begleittext.codePointCount(0, begleittext.length) > BEGLEITTEXT_MAX) return null
    val creatorName = json.optString("creatorDisplayName").takeIf { it.isNotBlank() } ?: return null
    return Vorschau(
      groupId = groupId,
      creatorIdentityId = json.optString("creatorIdentityId"),
      creatorDisplayName = creatorName,
      groupName = groupName,
      accompanyingText = begleittext,
      expiresAt = json.optLong("expiresAt")
    )
  }
}
