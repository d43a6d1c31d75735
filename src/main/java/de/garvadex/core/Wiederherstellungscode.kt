package de.garvadex.core

/**
 * Schreibt ein Geheimnis als tippbaren Wiederherstellungscode.
 *
 * Der Code besteht nur aus 32 eindeutigen Zeichen (keine verwechselbaren wie 0/O oder 1/I),
 * ist durch Bindestriche in Vierergruppen gegliedert und wird bei der Eingabe bereinigt wieder
 * erkannt.
 */
object Wiederherstellungscode {

    /** 32 eindeutige Zeichen ohne 0/O, 1/l und I. */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** 15 Bytes ergeben genau 24 Zeichen à 5 Bit. */
    const val ZEICHEN = 24

    const val GRUPPENGROESSE = 4

    /** Schreibt 15 Geheimnisbytes als lesbaren, in Vierergruppen gegliederten Code. */
    fun ausGeheimnis(geheimnis: ByteArray): String {
        require(geheimnis.size == 15) { "Ein Geheimnis hat 15 Bytes, dieses ${geheimnis.size}." }

        val sb = StringBuilder(ZEICHEN)
        for (i in 0 until ZEICHEN) {
            // 24 × 5 = 120 bits, exactly 15 bytes, so no padding is needed. If byte 0 is 0xFF, its
            // top five bits give 31, which is '9'.
            sb.append(ALPHABET[fuenfBitAb(geheimnis, i * 5)])
        }
        return sb.chunked(GRUPPENGROESSE).joinToString("-")
    }

    /**
     * Liest einen Code zurück in die 15 Geheimnisbytes.
     *
     * Bindestriche, Leerraum und Groß-/Kleinschreibung werden ignoriert. `null`, wenn der Code
     * nicht gelesen werden kann.
     */
    fun zuGeheimnis(code: String): ByteArray? {
        // Hyphens and spaces are dropped and lowercase is accepted. Characters outside ALPHABET,
        // such as O or 1, survive this filter and are rejected by indexOf below.
        val bereinigt = code.filter { it.isLetterOrDigit() }.uppercase()
        if (bereinigt.length != ZEICHEN) return null

        // The array must start all zero, because setzeFuenfBitAb only ever sets bits and never
        // clears them.
        val ergebnis = ByteArray(15)
        bereinigt.forEachIndexed { i, c ->
            val wert = ALPHABET.indexOf(c)
            if (wert < 0) return null
            setzeFuenfBitAb(ergebnis, i * 5, wert)
        }
        return ergebnis
    }

    /** Fünf Bits ab der gegebenen laufenden Bitnummer, von hoch nach runter. */
    private fun fuenfBitAb(bytes: ByteArray, bit: Int): Int {
        var wert = 0
        for (i in 0 until 5) {
            val laufend = bit + i
            // Bit 0 is the highest bit of byte 0. Sign extension from toInt does not matter,
            // because the value is masked down to one bit.
            val gesetzt = (bytes[laufend / 8].toInt() ushr (7 - laufend % 8)) and 1
            wert = (wert shl 1) or gesetzt
        }
        return wert
    }

    private fun setzeFuenfBitAb(bytes: ByteArray, bit: Int, wert: Int) {
        for (i in 0 until 5) {
            val laufend = bit + i
            val gesetzt = (wert shr (4 - i)) and 1
            if (gesetzt == 1) {
                bytes[laufend / 8] = (bytes[laufend / 8].toInt() or (1 shl (7 - laufend % 8))).toByte()
            }
        }
    }
}
