package de.garvadex.core.medien

import de.garvadex.core.Hex
import de.garvadex.core.daten.MediaRef
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

/**
 * App-privater Speicher für verschlüsselte Mediendateien mit je eigenem
 * Schlüssel. Eine Datei liegt unter dem SHA aus [MediaRef]; laufende
 * Downloads liegen daneben mit der Endung ".part".
 */
class Medienspeicher(val verzeichnis: File) {

    init {
        verzeichnis.mkdirs()
    }

    /** Die Datei zu einem SHA. */
    fun datei(sha: String): File = File(verzeichnis, sha)

    fun datei(ref: MediaRef): File = datei(ref.sha)

    fun hat(ref: MediaRef): Boolean {
        val d = datei(ref)
        // A file counts as present only at exactly ref.size bytes. A shorter, truncated file
        // counts as missing.
        return d.isFile && d.length() == ref.size
    }

    /**
     * Verschlüsselt eine komplette Klartext-Datei mit neuem Schlüssel und
     * Nonce-Präfix, legt sie unter dem Hex-Wert ihres SHA-256 ab und gibt den
     * Eintrag für die Transaktion zurück.
     */
    fun nimmAuf(
        klartext: File,
        mimeType: String,
        durationMs: Int?,
        width: Int?,
        height: Int?,
        thumbnail: ByteArray?,
    ): MediaRef {
        val schluessel = Segmentchiffre.neuerSchluessel()
        val praefix = Segmentchiffre.neuesPraefix()
        // In eine Temp-Datei verschlüsseln, dann auf den Hash-Namen umbenennen.
        val tmp = File.createTempFile("aufnahme", ".part", verzeichnis)
        try {
            val errechnet = klartext.inputStream().buffered().use { ein ->
                tmp.outputStream().buffered().use { aus ->
                    Segmentchiffre.verschluessele(ein, aus, schluessel, praefix)
                }
            }
            val ziel = datei(Hex.ausBytes(errechnet.sha256))
            // If a file with this hash already exists, it is kept. The new temp file is then
            // removed in finally.
            if (!ziel.exists()) {
                if (!tmp.renameTo(ziel)) error("Die Mediendatei liess sich nicht ablegen.")
            }
            return MediaRef(
                "",
                schluessel,
                praefix,
                errechnet.sha256,
                errechnet.groesse,
                mimeType,
                durationMs,
                width,
                height,
                thumbnail,
            )
        } finally {
            // After a successful rename the temp file no longer exists, so this delete does
            // nothing.
            tmp.delete()
        }
    }

    /**
     * Prüft einen heruntergeladenen Teil (Größe und Hash) und legt ihn unter
     * dem SHA aus [ref] ab.
     * @throws Segmentchiffre.Ungueltig bei Größen-/Hashfehler.
     */
    @Throws(Segmentchiffre.Ungueltig::class, FileNotFoundException::class)
    fun uebernimmDownload(ref: MediaRef) {
        val teil = teil(ref)
        try {
            // A part that fails the size or hash check is deleted, so the next download starts
            // from scratch.
            Segmentchiffre.pruefe(teil, ref.size, ref.ciphertextSha256, ref.key, ref.noncePrefix)
        } catch (ungueltig: Segmentchiffre.Ungueltig) {
            teil.delete()
            throw ungueltig
        }
        val ziel = datei(ref)
        // An existing final file takes precedence, and the redundant part is dropped.
        if (ziel.exists()) {
            teil.delete()
            return
        }
        if (!teil.renameTo(ziel)) error("Die Mediendatei liess sich nicht ablegen.")
    }

    /**
     * Entschlüsselt eine Datei vollständig in den Arbeitsspeicher. `hoechstens`
     * begrenzt den Klartext, damit eine Datei nicht unbeschränkt in den RAM wächst.
     * @throws IllegalArgumentException wenn der Klartext größer ist.
     */
    @Throws(Segmentchiffre.Ungueltig::class, IOException::class)
    fun klartext(ref: MediaRef, hoechstens: Long = 32L * 1024 * 1024): ByteArray {
        val klarGroesse = Segmentchiffre.klartextGroesse(ref.size)
        // The check rejects negative sizes and anything over the limit. The default is 32 MiB,
        // which is 33,554,432 bytes, so toInt below cannot overflow with it.
        require(klarGroesse in 0..hoechstens) { "Die Datei ist fuer den Speicher zu gross." }
        val aus = ByteArrayOutputStream(klarGroesse.toInt())
        entschluessele(ref, aus)
        return aus.toByteArray()
    }

    /** Entschlüsselt die Datei in einen [OutputStream]. */
    @Throws(Segmentchiffre.Ungueltig::class, IOException::class)
    fun entschluessele(ref: MediaRef, aus: OutputStream) {
        // This reads only the final file, never the ".part" file. A missing file throws
        // FileNotFoundException.
        datei(ref).inputStream().buffered().use { ein ->
            Segmentchiffre.entschluessele(ein, aus, ref.key, ref.noncePrefix)
        }
    }

    /** Lesender Zugriff mit wahlfreiem Zugriff. Nach Gebrauch [Segmentchiffre.Leser.close]. */
    fun leser(ref: MediaRef): Segmentchiffre.Leser {
        // The caller owns the returned reader and must close it.
        return Segmentchiffre.Leser(datei(ref), ref.key, ref.noncePrefix)
    }

    /**
     * Löscht Dateien, die älter als zehn Minuten sind und entweder Aufnahme-Reste
     * sind oder (ohne ".part") zu keinem SHA in [benutzt] gehören.
     */
    fun raeumeAuf(benutzt: Set<String>) {
        val jetzt = System.currentTimeMillis()
        verzeichnis.listFiles()?.forEach { datei ->
            if (jetzt - datei.lastModified() < 600_000L) return@forEach
            val sha = datei.name.removeSuffix(".part")
            // "x.part" maps to SHA x, so a part of a SHA that is still in use is kept. Old
            // "aufnahme" temp files are always deleted.
            if (datei.name.startsWith("aufnahme") || sha !in benutzt) datei.delete()
        }
    }

    /** Entfernt Dateien und ihre Download-Teile nach SHA. */
    fun entferne(shas: Collection<String>) {
        for (sha in shas) {
            datei(sha).delete()
            File(verzeichnis, "$sha.part").delete()
        }
    }

    /** Löscht alle Mediendateien samt Verzeichnis. */
    fun loescheAlles() {
        // This also removes the directory itself. mkdirs runs only in init, so later writes
        // through this instance need the directory to exist again.
        verzeichnis.deleteRecursively()
    }

    /**
     * The "<sha>.part" naming matches the suffix that raeumeAuf strips.
     */
    fun teil(ref: MediaRef): File = File(verzeichnis, "${ref.sha}.part")
}
