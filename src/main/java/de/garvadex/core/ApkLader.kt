/*
 * Downloads a release's APK into a cache directory while hashing it with SHA-256. The file is kept
 * only if the hash matches the release's published checksum. Each outcome is a distinct Ergebnis
 * variant: verified file, failure with message, or cancellation. The partial or bad file is
 * deleted on every path except success. The cancel flag is polled inside the read loop, so another
 * thread can stop a running download.
 */
package de.garvadex.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Lädt APK-Dateien herunter, berechnet ihre SHA-256-Prüfsumme und gibt die
 * Datei nur bei Übereinstimmung frei.
 */
class ApkLader(private val verzeichnis: File) {

    sealed interface Ergebnis {
        data class Geprueft(val datei: File) : Ergebnis
        /**
         * pruefsummeFalsch separates a completed download with the wrong hash from network or HTTP
         * errors.
         */
        data class Fehlgeschlagen(val meldung: String, val pruefsummeFalsch: Boolean = false) : Ergebnis
        data object Abgebrochen : Ergebnis
    }

    /**
     * Volatile so a flag set from another thread is seen by the download loop.
     */
    @Volatile
    var abgebrochen = false

    fun lade(
        release: AppRelease,
        fortschritt: (gelesen: Long, gesamt: Long) -> Unit,
    ): Ergebnis {
        verzeichnis.mkdirs()
        // E.g. app "foo", versionCode 42 gives "foo-42.apk".
        val ziel = File(verzeichnis, release.app + "-" + release.versionCode + ".apk")
        val verbindung = try {
            (URL(release.downloadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 30_000
            }
        } catch (e: IOException) {
            // Reached before any connection exists, so there is nothing to disconnect or delete.
            return Ergebnis.Fehlgeschlagen(e.message ?: e.javaClass.simpleName)
        }
        return try {
            // Reading responseCode performs the request. Any status other than 200 is a failure,
            // and the finally block still disconnects.
            if (verbindung.responseCode != HttpURLConnection.HTTP_OK) {
                return Ergebnis.Fehlgeschlagen("HTTP " + verbindung.responseCode)
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var gelesen = 0L
            verbindung.inputStream.use { eingang ->
                ziel.outputStream().use { ausgang ->
                    val puffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every read, so cancellation takes effect within one 64
                        // KiB chunk. The partial file is removed.
                        if (abgebrochen) {
                            ziel.delete()
                            return Ergebnis.Abgebrochen
                        }
                        val n = eingang.read(puffer)
                        if (n < 0) break
                        ausgang.write(puffer, 0, n)
                        digest.update(puffer, 0, n)
                        gelesen += n
                        // The total comes from release.sizeBytes, not from the response, so
                        // gelesen can exceed it.
                        fortschritt(gelesen, release.sizeBytes)
                    }
                }
            }
            // Two lowercase hex digits per byte, 64 characters for SHA-256.
            val summe = digest.digest().joinToString("") {
                "%02x".format(it.toInt() and 0xff)
            }
            // Case-insensitive, so an uppercase published checksum matches too.
            if (!summe.equals(release.sha256, ignoreCase = true)) {
                ziel.delete()
                Ergebnis.Fehlgeschlagen("Prüfsumme falsch", pruefsummeFalsch = true)
            } else {
                Ergebnis.Geprueft(ziel)
            }
        } catch (e: IOException) {
            ziel.delete()
            Ergebnis.Fehlgeschlagen(e.message ?: e.javaClass.simpleName)
        } finally {
            verbindung.disconnect()
        }
    }

    companion object {
        /** App-privates Cache-Verzeichnis für heruntergeladene APKs. */
        fun verzeichnis(context: Context): File = File(context.cacheDir, "aktualisierung")

        /**
         * Deletes every downloaded APK, including one still being written.
         */
        fun raeumeAuf(context: Context) {
            verzeichnis(context).deleteRecursively()
        }
    }
}
