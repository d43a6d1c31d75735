/*
 * Encrypts a byte stream in 64 KiB segments with AES-GCM and decrypts it again, checking each
 * segment before its plaintext is written. Each segment gets its own 12-byte nonce, built from a
 * random 7-byte prefix, a segment counter and a flag marking the final segment. Encrypting and
 * decrypting read one segment ahead so the flag is known before the current segment is processed.
 * The file check compares size and a SHA-256 over the ciphertext, then runs the decryption into a
 * sink that keeps nothing. The reader opens single segments on demand for random access and caches
 * the last one. The same key and prefix must be used for both directions.
 */
package de.garvadex.core.medien

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM in Segmenten mit Letztes-Segment-Flag. Bibliotheksfrei
 * (`java.security`, `javax.crypto`).
 */
object Segmentchiffre {

    const val SEGMENT = 64 * 1024
    const val TAG = 16
    /**
     * Each ciphertext segment is its plaintext plus the GCM tag, so a full one is 65536 + 16 =
     * 65552 bytes.
     */
    const val SEGMENT_CHIFFRAT = SEGMENT + TAG

    /** 96 Bit GCM-Nonce abzueglich der vier Bytes Segmentzaehler und
     *  des letzten Bytes Letztes-Segment-Flag. */
    const val PRAEFIX_LAENGE = 7

    const val SCHLUESSEL_LAENGE = 32

    private val zufall = SecureRandom()

    /**
     * 32 bytes give an AES-256 key.
     */
    fun neuerSchluessel(): ByteArray = ByteArray(SCHLUESSEL_LAENGE).also(zufall::nextBytes)

    fun neuesPraefix(): ByteArray = ByteArray(PRAEFIX_LAENGE).also(zufall::nextBytes)

    /** Ergebnis einer Verschluesselung: SHA-256 und Groesse des
     *  geschriebenen Chiffrats. */
    class Ergebnis(val sha256: ByteArray, val groesse: Long)

    fun verschluessele(
        ein: InputStream,
        aus: OutputStream,
        schluessel: ByteArray,
        praefix: ByteArray,
    ): Ergebnis {
        pruefe(schluessel, praefix)
        val digest = MessageDigest.getInstance("SHA-256")
        var gelesen = 0L
        // The first segment is read before the loop so that the loop can read the next one ahead
        // of encrypting the current one.
        var aktuell = liesVoll(ein, SEGMENT)
        var nummer = 0
        while (true) {
            // Only a full segment can have a successor. Empty input gives one segment of just the
            // 16-byte tag. Input of exactly 65536 bytes reads an empty successor, so that single
            // segment is marked last and the output is 65552 bytes.
            val naechster = if (aktuell.size == SEGMENT) liesVoll(ein, SEGMENT) else ByteArray(0)
            val letztes = naechster.isEmpty()
            // A fresh Cipher is set up for each segment because every segment needs its own nonce.
            val chiffrat = cipher(Cipher.ENCRYPT_MODE, schluessel, nonce(praefix, nummer, letztes))
                .doFinal(aktuell)
            aus.write(chiffrat)
            // The hash covers the ciphertext as written, which is what the file check recomputes
            // from the file.
            digest.update(chiffrat)
            gelesen += chiffrat.size
            if (letztes) break
            aktuell = naechster
            nummer += 1
        }
        aus.flush()
        return Ergebnis(digest.digest(), gelesen)
    }

    /**
     * Authentifiziert jedes Segment, bevor sein Klartext hinausgeht.
     * Abgeschnittene oder veraenderte Segmente fuehren zu [Ungueltig].
     */
    fun entschluessele(
        ein: InputStream,
        aus: OutputStream,
        schluessel: ByteArray,
        praefix: ByteArray,
    ) {
        pruefe(schluessel, praefix)
        var aktuell = liesVoll(ein, SEGMENT_CHIFFRAT)
        var nummer = 0
        while (true) {
            val segment = aktuell
            // Shorter than a tag, the segment cannot hold an authenticated block. This also
            // catches empty input.
            if (segment.size < TAG) throw Ungueltig("Segment $nummer ist kuerzer als sein Tag.")
            // A shorter segment ends the stream. If a full one is followed by nothing, it is the
            // last. Cutting a file at a segment boundary makes the new final segment decrypt with
            // the last flag set, which does not match its encryption, so it fails.
            aktuell = if (segment.size == SEGMENT_CHIFFRAT) {
                liesVoll(ein, SEGMENT_CHIFFRAT)
            } else {
                ByteArray(0)
            }
            val letztes = aktuell.isEmpty()
            // Segments before a failing one have already been written to the output.
            aus.write(oeffne(schluessel, praefix, nummer, letztes, segment))
            if (letztes) break
            nummer += 1
        }
        aus.flush()
    }

    /**
     * Gesamtpruefung einer Datei: Groesse, SHA-256, danach
     * Authentifizierung jedes Segments bis zum Ende. Der Klartext geht
     * dabei in eine Senke, die alles verwirft.
     */
    fun pruefe(datei: File, erwarteteGroesse: Long, erwarteterSha: ByteArray, schluessel: ByteArray, praefix: ByteArray) {
        // The cheap size check runs before both passes over the file.
        if (datei.length() != erwarteteGroesse) {
            throw Ungueltig("Die Datei hat ${datei.length()} statt $erwarteteGroesse Bytes.")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        datei.inputStream().buffered().use { eingang ->
            val puffer = ByteArray(SEGMENT_CHIFFRAT)
            while (true) {
                val gelesen = eingang.read(puffer)
                if (gelesen < 0) break
                digest.update(puffer, 0, gelesen)
            }
        }
        if (!MessageDigest.isEqual(digest.digest(), erwarteterSha)) {
            throw Ungueltig("Die Pruefsumme passt nicht.")
        }
        // The second pass reopens the file and authenticates every segment. The plaintext is
        // discarded.
        datei.inputStream().buffered().use { eingang ->
            entschluessele(eingang, NullAusgabe, schluessel, praefix)
        }
    }

    /** Senke, die alles verwirft: die Pruefung laeuft so ueber
     *  [entschluessele], ohne Klartext zu behalten. */
    private object NullAusgabe : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }

    /** Klartextgroesse aus der Chiffratgroesse, ohne zu entschluesseln. */
    fun klartextGroesse(chiffratGroesse: Long): Long {
        // The result is -1 for a size that no encryption can produce. This includes 0, since even
        // empty input yields a 16-byte tag.
        if (chiffratGroesse < TAG) return -1
        val vollständig = chiffratGroesse / SEGMENT_CHIFFRAT
        val rest = chiffratGroesse % SEGMENT_CHIFFRAT
        return when {
            // A remainder of 0 means the file ends on a full segment: 65552 gives 65536.
            rest == 0L -> vollständig * SEGMENT
            rest < TAG -> -1
            else -> vollständig * SEGMENT + (rest - TAG)
        }
    }

    /**
     * Wahlfreier Klartextzugriff auf eine segmentweise verschluesselte Datei.
     * Das zuletzt geoeffnete Segment wird zwischengespeichert.
     */
    class Leser(
        datei: File,
        private val schluessel: ByteArray,
        private val praefix: ByteArray,
    ) : AutoCloseable {
        private val zugriff = RandomAccessFile(datei, "r")
        private val chiffratGroesse = zugriff.length()
        private val segmente =
            if (chiffratGroesse == 0L) 0L else (chiffratGroesse + SEGMENT_CHIFFRAT - 1) / SEGMENT_CHIFFRAT
        val groesse: Long =
            klartextGroesse(chiffratGroesse).also {
                // The file is closed before the throw, as no caller gets the reader to close.
                if (it < 0) { zugriff.close(); throw Ungueltig("Kein Chiffrat.") }
            }

        /**
         * -1 means that nothing is cached yet.
         */
        private var zwischenNummer = -1L
        private var zwischen = ByteArray(0)

        /**
         * Synchronized because seek and read share one file pointer and the cache.
         */
        @Synchronized
        fun lies(position: Long, puffer: ByteArray, offset: Int, laenge: Int): Int {
            if (position >= groesse) return -1
            val nummer = position / SEGMENT
            val segmentDaten = segment(nummer)
            val imSegment = (position - nummer * SEGMENT).toInt()
            // A call returns at most the rest of one segment. Position 65530 with length 100
            // returns 6 bytes from segment 0, and the caller reads again for more.
            val anzahl = minOf(laenge, segmentDaten.size - imSegment)
            System.arraycopy(segmentDaten, imSegment, puffer, offset, anzahl)
            return anzahl
        }

        private fun segment(nummer: Long): ByteArray {
            if (nummer == zwischenNummer) return zwischen
            val start = nummer * SEGMENT_CHIFFRAT
            // The final segment may be shorter than a full one.
            val rohdaten = ByteArray(minOf(SEGMENT_CHIFFRAT.toLong(), chiffratGroesse - start).toInt())
            zugriff.seek(start)
            zugriff.readFully(rohdaten)
            // The last flag comes from the segment count, so it matches the flag set during
            // encryption.
            val klartext = oeffne(schluessel, praefix, nummer.toInt(), nummer == segmente - 1, rohdaten)
            zwischen = klartext
            zwischenNummer = nummer
            return klartext
        }

        override fun close() = zugriff.close()
    }

    class Ungueltig(grund: String) : Exception(grund)

    // --- intern -------------------------------------------------------

    private fun oeffne(
        schluessel: ByteArray,
        praefix: ByteArray,
        nummer: Int,
        letztes: Boolean,
        chiffrat: ByteArray,
    ): ByteArray = try {
        cipher(Cipher.DECRYPT_MODE, schluessel, nonce(praefix, nummer, letztes)).doFinal(chiffrat)
    } catch (e: GeneralSecurityException) {
        // A failed GCM tag check raises a GeneralSecurityException, which is reported as Ungueltig
        // with the segment number.
        throw Ungueltig("Segment $nummer passt nicht${if (letztes) " (als letztes)" else ""}.")
    }

    private fun cipher(modus: Int, schluessel: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(modus, SecretKeySpec(schluessel, "AES"), GCMParameterSpec(TAG * 8, nonce))
        }

    /**
     * Layout: bytes 0 to 6 are the prefix, 7 to 10 the counter big-endian, 11 the last flag.
     * Segment 258 gives counter bytes 0, 0, 1, 2.
     */
    internal fun nonce(praefix: ByteArray, nummer: Int, letztes: Boolean): ByteArray =
        ByteArray(PRAEFIX_LAENGE + 5).also { nonce ->
            System.arraycopy(praefix, 0, nonce, 0, PRAEFIX_LAENGE)
            nonce[7] = (nummer ushr 24).toByte()
            nonce[8] = (nummer ushr 16).toByte()
            nonce[9] = (nummer ushr 8).toByte()
            nonce[10] = nummer.toByte()
            nonce[11] = if (letztes) 1 else 0
        }

    /**
     * These violations throw IllegalArgumentException, not Ungueltig.
     */
    private fun pruefe(schluessel: ByteArray, praefix: ByteArray) {
        require(schluessel.size == SCHLUESSEL_LAENGE) { "Der Schluessel hat $SCHLUESSEL_LAENGE Bytes." }
        require(praefix.size == PRAEFIX_LAENGE) { "Das Praefix hat $PRAEFIX_LAENGE Bytes." }
    }

    /** Liest bis zu `laenge` Bytes. Die Laenge des Ergebnisses zeigt an,
     *  ob das Segment vollstaendig war. */
    private fun liesVoll(ein: InputStream, laenge: Int): ByteArray {
        val puffer = ByteArray(laenge)
        var fuellstand = 0
        // read may return fewer bytes than asked for, so the loop keeps filling the buffer until
        // it is full or the stream ends.
        while (fuellstand < laenge) {
            val anzahl = try {
                ein.read(puffer, fuellstand, laenge - fuellstand)
            } catch (e: EOFException) {
                -1
            }
            if (anzahl < 0) break
            fuellstand += anzahl
        }
        // A short array tells the caller that the stream ended inside this segment.
        return if (fuellstand == laenge) puffer else puffer.copyOf(fuellstand)
    }
}
