package de.garvadex.core.daten

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Die Regeln, die über Namen, Kopplung, PIN und einheitliche Darstellung
 * entscheiden.
 */
object Regeln {

    // MARK: Namen

    /** Namen und Geräte­namen: wenig reglementiert, leer nicht erlaubt. */
    fun name(eingabe: String): String? = eingabe.trim().takeIf { it.isNotEmpty() }

    /** Name je Kind: getrimmt, leer nicht erlaubt. */
    fun nameJeKind(eingabe: String): String? = eingabe.trim().takeIf { it.isNotEmpty() }

    /** Text im Nachrichten­fluss: nicht leer und höchstens TEXT_MAX Zeichen. */
    fun text(eingabe: String): String? =
        eingabe.takeIf { it.isNotBlank() && it.length <= TEXT_MAX }

    /**
     * Counted in UTF-16 chars, not codepoints as in begleittext, so one emoji can count twice.
     */
    const val TEXT_MAX: Int = 4000

    const val TEXT_RESTHINWEIS_AB: Int = 200

    // MARK: Kopplungscode

    const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // ohne 0/O, 1/I
    const val CODE_LAENGE = 8

    /** Großschreibung und Trennzeichen werden verziehen, Zeichen nicht geraten. */
    fun kopplungscode(eingabe: String): String? {
        // Drops spaces and dashes, so "sanh-7kpw" becomes "SANH7KPW"; non-ASCII letters survive
        // here but then fail the alphabet check.
        val uebrig = eingabe.filter { it.isLetterOrDigit() }.uppercase()
        if (uebrig.length != CODE_LAENGE) return null
        if (uebrig.any { it !in CODE_ALPHABET }) return null
        return uebrig
    }

    /** Was der QR-Scan als Text liefert: nur mit dem eigenen Schema davor wird ein Code erkannt. */
    fun kopplungscodeAusQr(inhalt: String): String? {
        val getrimmt = inhalt.trim().removePrefix("garvadex://pair/")
        // removePrefix returns the text unchanged when the prefix is absent, so equality means the
        // scheme was missing.
        if (getrimmt == inhalt.trim()) return null
        return kopplungscode(getrimmt)
    }

    /** Was im QR-Code steht, mit eigenem Schema. */
    fun qrInhalt(code: String): String = "garvadex://pair/$code"

    /** "SANH-7KPW": so tippt man den Code ins neue Gerät, ohne Tastaturkonferenz. */
    fun kopplungscodeAnzeige(code: String): String = "${code.take(4)}-${code.drop(4)}"

    // MARK: Guardiancode

    const val GUARDIANCODE_LAENGE = 16

    fun guardiancode(eingabe: String): String? {
        val uebrig = eingabe.filter { it.isLetterOrDigit() }.uppercase()
        if (uebrig.length != GUARDIANCODE_LAENGE) return null
        if (uebrig.any { it !in CODE_ALPHABET }) return null
        return uebrig
    }

    /** Frisch gewürfelt aus dem Code-Alphabet. */
    fun neuerGuardiancode(): String {
        val rng = SecureRandom()
        // 32 symbols over 16 positions give 32^16 = 2^80 possible codes.
        return (1..GUARDIANCODE_LAENGE).map { CODE_ALPHABET[rng.nextInt(CODE_ALPHABET.length)] }.joinToString("")
    }

    /** 16 Zeichen sind für Augen zu lang; in Blöcke ist er prüfbar. */
    fun guardiancodeAnzeige(code: String): String = code.chunked(4).joinToString("-")

    // MARK: Begleitzeilen

    /** Kurze Begleitzeile: höchstens BEGLEITTEXT_MAX Codepoints. */
    const val BEGLEITTEXT_MAX = 160

    fun begleittext(eingabe: String): String? =
        eingabe.takeIf { it.isNotBlank() && it.codePointCount(0, it.length) <= BEGLEITTEXT_MAX }

    /**
     * Unlike begleittext, a blank line counts as allowed here.
     */
    fun begleittextZulaessig(eingabe: String): Boolean =
        eingabe.isBlank() || eingabe.codePointCount(0, eingabe.length) <= BEGLEITTEXT_MAX

    const val TRENNUNGSGRUND_MAX = 500

    fun trennungsgrund(eingabe: String): String? =
        eingabe.takeIf { it.isNotBlank() && it.codePointCount(0, it.length) <= TRENNUNGSGRUND_MAX }

    fun trennungsgrundZulaessig(eingabe: String): Boolean =
        eingabe.isBlank() || eingabe.codePointCount(0, eingabe.length) <= TRENNUNGSGRUND_MAX

    // MARK: PIN

    const val PIN_STELLEN = 4

    const val PIN_BILDER = 9

    fun pinGueltig(pin: List<Int>, art: PinKind): Boolean {
        if (pin.size != PIN_STELLEN) return false
        // Digits run 1 to 9 without 0; pictures are indices 0 to 8.
        return pin.all { if (art == PinKind.Digits) it in 1..9 else it in 0 until PIN_BILDER }
    }

    /** Zufälliges Salt von 16 Bytes. */
    fun neuesSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }
    fun pinHash(pin: List<Int>, art: PinKind, salt: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        // The kind name is hashed too, so the same numbers under the other kind give a different
        // input; [1,2,3,4] becomes "1,2,3,4".
        val abdruck = salt + art.name.toByteArray() + pin.joinToString(",").toByteArray()
        var hash = sha.digest(abdruck)
        // Changing the round count or the input layout makes every stored hash stop matching.
        repeat(50_000) {
            sha.reset()
            hash = sha.digest(hash + salt)
        }
        return hash
    }

    /**
     * isEqual does not return early at the first differing byte.
     */
    fun pinPasst(pin: List<Int>, art: PinKind, salt: ByteArray, hash: ByteArray): Boolean =
        MessageDigest.isEqual(pinHash(pin, art, salt), hash)
}
