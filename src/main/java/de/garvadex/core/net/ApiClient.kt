/*
 * Sends signed HTTP requests to a JSON API and turns every outcome into an ApiErgebnis instead of
 * throwing. get, post, put, delete and getListe go through sende, which hashes the body and calls
 * oeffne. oeffne builds a connection whose headers carry identity, device, timestamp and a
 * signature over method, path, timestamp and body hash. antwort then reads the status and parses
 * the JSON. ladeHoch and holeDatei use the same oeffne for streamed uploads and resumable
 * downloads, and each rejection from sende, ladeHoch and holeDatei passes through gesehen, which
 * may fire the beiKindkontoBeendet callback.
 */
package de.garvadex.core.net

import android.util.Base64
import de.garvadex.core.mls.garvadexSignieren
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client für die Flügge-Schnittstelle. Jede Anfrage trägt Kennung, Gerät,
 * Zeitstempel und eine mit dem geheimen Schlüssel gebildete Signatur.
 */
class ApiClient(
    private val basisUrl: String,
    private var kennung: String,
    private var geraet: String,
    private var geheimerSchluessel: ByteArray,
) {

    /**
     * Volatile so that a callback set on one thread is seen by the request threads that call
     * meldeKindkontoBeendet.
     */
    @Volatile
    var beiKindkontoBeendet: (() -> Unit)? = null

    /** Ersetzt Kennung, Gerät und Schlüssel und gibt denselben Client zurück. */
    fun mitKennung(kennung: String, geraet: String, geheimerSchluessel: ByteArray): ApiClient {
        this.kennung = kennung
        this.geraet = geraet
        this.geheimerSchluessel = geheimerSchluessel
        // Returning this allows chaining; oeffne reads the fields at call time, so requests that
        // have already passed oeffne keep the old headers and signature.
        return this
    }

    internal fun meldeKindkontoBeendet() {
        // runCatching keeps an exception thrown by the callback from escaping into the request
        // path, so the caller still receives its ApiErgebnis.
        runCatching { beiKindkontoBeendet?.invoke() }
    }

    /**
     * Returns the result unchanged and only notifies as a side effect: Abgelehnt(410, ...,
     * "ChildAccountEnded") triggers the callback, while a 410 with another code or no code, or any
     * other status, does not.
     */
    private fun <T> gesehen(ergebnis: ApiErgebnis<T>): ApiErgebnis<T> {
        if (ergebnis is ApiErgebnis.Abgelehnt &&
            ergebnis.status == 410 &&
            ergebnis.code == KINDKONTO_BEENDET
        ) {
            meldeKindkontoBeendet()
        }
        return ergebnis
    }

    fun get(pfad: String): ApiErgebnis<JSONObject> = sende("GET", pfad, null)

    fun post(pfad: String, rumpf: JSONObject?): ApiErgebnis<JSONObject> = sende("POST", pfad, rumpf)

    fun put(pfad: String, rumpf: JSONObject): ApiErgebnis<JSONObject> = sende("PUT", pfad, rumpf)

    fun delete(pfad: String): ApiErgebnis<JSONObject> = sende("DELETE", pfad, null)

    /** GET einer Liste; hier ist eine leere Liste ein Erfolg, kein Fehler. */
    fun getListe(pfad: String): ApiErgebnis<JSONArray> =
        when (val ergebnis = sende("GET", pfad, null)) {
            is ApiErgebnis.Erfolg -> ApiErgebnis.Erfolg(ergebnis.wert.optJSONArray("items") ?: JSONArray())
            is ApiErgebnis.Abgelehnt -> ergebnis
            is ApiErgebnis.NichtErreichbar -> ergebnis
        }

    private fun sende(methode: String, pfad: String, rumpf: JSONObject?): ApiErgebnis<JSONObject> {
        // The signature covers this full path with the /api/v1 prefix, not the base URL.
        val volle = "/api/v1$pfad"
        // A missing body counts as zero bytes, so GET and DELETE sign the SHA-256 of an empty
        // array.
        val leib = rumpf?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val verbindung: HttpURLConnection = try {
            val rumpfHash = MessageDigest.getInstance("SHA-256").digest(leib)
            val v = oeffne(methode, volle, rumpfHash)
            if (rumpf != null) {
                v.doOutput = true
                v.setRequestProperty("Content-Type", "application/json")
                v.outputStream.use { it.write(leib) }
            }
            v
        } catch (e: SignaturFehlt) {
            return ApiErgebnis.NichtErreichbar(e.message ?: "Signatur nicht bildbar")
        } catch (e: IOException) {
            return ApiErgebnis.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        }
        // antwort disconnects the connection in every branch, including failures while reading.
        return gesehen(antwort(verbindung))
    }

    /** Lädt eine Datei hoch und begleitet sie mit dem SHA-256 der Rohbytes. */
    fun ladeHoch(datei: File, sha256: ByteArray): ApiErgebnis<JSONObject> {
        val verbindung: HttpURLConnection = try {
            // The signed hash is the caller-supplied sha256, not one computed here, and the same
            // value goes into the content header. The 120-second read timeout allows for large
            // uploads.
            val v = oeffne("POST", "/api/v1/media", sha256, 120_000)
            v.doOutput = true
            v.setRequestProperty("Content-Type", "application/octet-stream")
            v.setRequestProperty(
                "X-Garvadex-Content-Sha256",
                Base64.encodeToString(sha256, Base64.NO_WRAP),
            )
            // Fixed-length streaming sends the file without buffering it whole. The declared
            // length must match the bytes copied, so the file must not change during the upload.
            v.setFixedLengthStreamingMode(datei.length())
            datei.inputStream().use { input -> v.outputStream.use { output -> input.copyTo(output, 64 * 1024) } }
            v
        } catch (e: SignaturFehlt) {
            return ApiErgebnis.NichtErreichbar(e.message ?: "Signatur nicht bildbar")
        } catch (e: IOException) {
            return ApiErgebnis.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        }
        return gesehen(antwort(verbindung))
    }

    /** Lädt eine Datei nach [ziel] herunter. Bereits begonnene Zieldateien
     *  werden per Byte-Range fortgesetzt. */
    @Throws(NoSuchAlgorithmException::class)
    fun holeDatei(pfad: String, ziel: File): ApiErgebnis<Long> {
        // The resume offset is the current size of an existing target file. It is 0 when the file
        // is absent or empty, and then no Range header is sent.
        val fortsetzung = ziel.takeIf { it.exists() }?.length() ?: 0L
        val verbindung: HttpURLConnection = try {
            // Downloads have no body, so they sign the hash of zero bytes, the same as sende does
            // for GET.
            val rumpfHash = MessageDigest.getInstance("SHA-256").digest(ByteArray(0))
            val v = oeffne("GET", "/api/v1$pfad", rumpfHash, 60_000)
            v.setRequestProperty("Accept", "application/octet-stream")
            if (fortsetzung > 0L) v.setRequestProperty("Range", "bytes=$fortsetzung-")
            v
        } catch (e: SignaturFehlt) {
            return ApiErgebnis.NichtErreichbar(e.message ?: "Signatur nicht bildbar")
        } catch (e: IOException) {
            return ApiErgebnis.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        }
        return try {
            val status = verbindung.responseCode
            // Error bodies are read as text only for meldung and kennzeichen, and the target file
            // is left untouched.
            if (status >= 400) {
                val body = verbindung.errorStream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    ?: ""
                gesehen(ApiErgebnis.Abgelehnt(status, meldung(body, status), kennzeichen(body)))
            } else {
                // Appends only on a 206 answer to a resume request. Example: with 4096 bytes
                // present, a 206 writes the new bytes after them, while a 200 truncates the file
                // and rewrites it from the start.
                val anhaengen = status == 206 && fortsetzung > 0L
                verbindung.inputStream.use { stream ->
                    FileOutputStream(ziel, anhaengen).use { output ->
                        stream.copyTo(output, 64 * 1024)
                    }
                }
                // The success value is the resulting file size, not the number of bytes
                // transferred in this call.
                ApiErgebnis.Erfolg(ziel.length())
            }
        } catch (e: IOException) {
            ApiErgebnis.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        } finally {
            verbindung.disconnect()
        }
    }

    private fun oeffne(
        methode: String,
        volle: String,
        rumpfHash: ByteArray,
        lesezeit: Int = 15_000,
    ): HttpURLConnection {
        // Each thread gets its own formatter because SimpleDateFormat must not be shared across
        // threads.
        val zeitstempel = ISO8601.get().format(Date())
        // The canonical text is four newline-separated lines: the uppercased method, the full
        // path, the timestamp, and the body hash in lowercase hex.
        val kanonisch = "${methode.uppercase(Locale.ROOT)}\n$volle\n$zeitstempel\n${hex(rumpfHash)}"
        val signatur = try {
            garvadexSignieren(geheimerSchluessel, kanonisch.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw SignaturFehlt("Signatur nicht bildbar: ${e.message}")
        }

        // trimEnd avoids a double slash when basisUrl ends with '/'.
        val v = URL(basisUrl.trimEnd('/') + volle).openConnection() as HttpURLConnection
        v.requestMethod = methode
        // Connecting is limited to 10 seconds. The read timeout is 15 s by default, 60 s for
        // downloads and 120 s for uploads.
        v.connectTimeout = 10_000
        v.readTimeout = lesezeit
        v.setRequestProperty("Accept", "application/json")
        v.setRequestProperty("X-Garvadex-Identity", kennung)
        v.setRequestProperty("X-Garvadex-Device", geraet)
        v.setRequestProperty("X-Garvadex-Timestamp", zeitstempel)
        v.setRequestProperty("X-Garvadex-Signature", Base64.encodeToString(signatur, Base64.NO_WRAP))
        return v
    }

    private fun antwort(verbindung: HttpURLConnection): ApiErgebnis<JSONObject> {
        return try {
            val status = verbindung.responseCode
            // Status 400 and above reads errorStream, which can be null, so the body falls back to
            // an empty string.
            val stream = if (status >= 400) verbindung.errorStream else verbindung.inputStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (status >= 400) {
                ApiErgebnis.Abgelehnt(status, meldung(body, status), kennzeichen(body), body)
            } else if (body.isBlank()) {
                ApiErgebnis.Erfolg(JSONObject())
            } else if (body.trimStart().startsWith("[")) {
                // A top-level array is wrapped under "items", which getListe unwraps. For example,
                // the body "[1,2]" becomes {"items":[1,2]}.
                ApiErgebnis.Erfolg(JSONObject().put("items", JSONArray(body)))
            } else {
                ApiErgebnis.Erfolg(JSONObject(body))
            }
        } catch (e: IOException) {
            ApiErgebnis.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        } catch (e: RuntimeException) {
            ApiErgebnis.Abgelehnt(0, "Antwort unlesbar: ${e.message}")
        } finally {
            verbindung.disconnect()
        }
    }

    /** Liest die Meldung aus `detail`; fehlt sie, gilt „HTTP <status>“. */
    private fun meldung(rumpf: String, status: Int): String {
        // A body that is not JSON yields null, and a missing key yields an empty string; both fall
        // back to "HTTP <status>".
        val detail = runCatching { JSONObject(rumpf).optString("detail") }.getOrNull()
        return if (detail.isNullOrBlank()) "HTTP $status" else detail
    }

    /** Liest den `code` der Fehlerantwort; ohne Code bleibt es bei null. */
    private fun kennzeichen(rumpf: String): String? =
        runCatching {
            val json = JSONObject(rumpf)
            // A JSON null counts as no code, the same as a missing key or a body that is not JSON.
            if (json.has("code") && !json.isNull("code")) json.getString("code") else null
        }.getOrNull()

    /**
     * Writes two lowercase hex digits per byte, high nibble first; for example, byte 0xA3 becomes
     * "a3".
     */
    private fun hex(bytes: ByteArray): String {
        val s = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            s.append("0123456789abcdef"[v shr 4])
                .append("0123456789abcdef"[v and 0xF])
        }
        return s.toString()
    }

    /** Ein Signatur-Fehlschlag vor jedem Netzwerkkontakt. */
    private class SignaturFehlt(grund: String) : Exception(grund)

    private companion object {
        @Deprecated("Nicht mehr verwenden")
        const val KINDKONTO_BEENDET = "ChildAccountEnded"

        /**
         * Each formatter is fixed to UTC, so the timestamp does not depend on the device's time
         * zone.
         */
        val ISO8601: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.ROOT).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
        }
    }
}

/** Null bei Ablehnung oder Nichterreichbarkeit. */
fun <T> ApiErgebnis<T>.wertOderNull(): T? = (this as? ApiErgebnis.Erfolg)?.wert
