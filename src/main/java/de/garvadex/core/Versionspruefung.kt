/*
 * Asks an update server over HTTP for the current build of one app, and compares that build with
 * an installed app to give an UpdateStand. abrufen builds the URL and runs hole on its own
 * single-thread executor. hole sorts the HTTP status: 200 is parsed by lies, 404 means no build,
 * and any other status or read error becomes NichtErreichbar. pruefen then maps each ReleaseAbruf
 * case to an UpdateStand.
 */
package de.garvadex.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONObject

/**
 * Fragt den Update-Server nach dem aktuellen Build einer App.
 */
class Versionspruefung(
    private val apiBasisUrl: String,
    private val app: String,
) {
    /**
     * Fragt den aktuellen Build ab. Netz- und Antwortfehler kommen als
     * [ReleaseAbruf.NichtErreichbar] zurück; nach [FRIST_MS] gibt der Abruf auf.
     */
    fun abrufen(): ReleaseAbruf {
        // trimEnd stops a doubled slash, so a base of "host/" still gives
        // "host/api/v1/apps/<app>".
        val url = URL("${apiBasisUrl.trimEnd('/')}/api/v1/apps/$app")
        val verbindung =
            try {
                (url.openConnection() as HttpURLConnection).also {
                    it.requestMethod = "GET"
                    it.connectTimeout = 5_000
                    it.readTimeout = 5_000
                    it.setRequestProperty("Accept", "application/json")
                }
            } catch (e: IOException) {
                // The method returns here before the executor exists, so the finally block below
                // has nothing of it to clean up.
                return ReleaseAbruf.NichtErreichbar(e.message ?: e.javaClass.simpleName)
            }

        val veranlasser = Executors.newSingleThreadExecutor()
        try {
            val auftrag = veranlasser.submit(Callable { hole(verbindung) })
            return try {
                // The connect and read timeouts each apply to one step and could add up, so this
                // wait caps the whole request at FRIST_MS.
                auftrag.get(FRIST_MS, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                auftrag.cancel(true)
                ReleaseAbruf.NichtErreichbar("Zeitüberschreitung nach ${FRIST_MS / 1000} Sekunden")
            } catch (e: Exception) {
                // get wraps failures from hole in an ExecutionException, so the cause's message is
                // tried first.
                ReleaseAbruf.NichtErreichbar(e.cause?.message ?: e.message ?: e.javaClass.simpleName)
            }
        } finally {
            // This runs on success, failure and timeout alike, so the connection and the worker
            // thread are released every time.
            verbindung.disconnect()
            veranlasser.shutdownNow()
        }
    }

    private fun hole(verbindung: HttpURLConnection): ReleaseAbruf =
        try {
            when (verbindung.responseCode) {
                HttpURLConnection.HTTP_OK ->
                    lies(verbindung.inputStream.bufferedReader().readText())
                HttpURLConnection.HTTP_NOT_FOUND -> ReleaseAbruf.KeinBuild
                else -> ReleaseAbruf.NichtErreichbar("HTTP ${verbindung.responseCode}")
            }
        } catch (e: IOException) {
            ReleaseAbruf.NichtErreichbar(e.message ?: e.javaClass.simpleName)
        } catch (e: RuntimeException) {
            // org.json reports a non-JSON body or a missing key from lies as a RuntimeException,
            // so it ends up here.
            ReleaseAbruf.NichtErreichbar("Antwort unlesbar: ${e.message}")
        }

    /**
     * Prüft gegen die installierte App: Ein höherer `versionCode` auf dem Server bedeutet ein
     * verfügbares Update.
     */
    fun pruefen(installiert: InstalledApp): UpdateStand =
        when (val abruf = abrufen()) {
            is ReleaseAbruf.Veroeffentlicht ->
                if (abruf.release.versionCode > installiert.versionCode) {
                    // Only a strictly higher code counts, so server 12 against installed 12 gives
                    // UpToDate.
                    UpdateStand.UpdateAvailable(abruf.release)
                } else {
                    UpdateStand.UpToDate(abruf.release)
                }
            ReleaseAbruf.KeinBuild -> UpdateStand.NoBuildPublished
            is ReleaseAbruf.NichtErreichbar -> UpdateStand.Unreachable(abruf.grund)
        }

    private fun lies(rumpf: String): ReleaseAbruf {
        val json = JSONObject(rumpf)
        // Only "app" is optional and falls back to the configured name; each getX call throws if
        // its key is missing or has the wrong type.
        return ReleaseAbruf.Veroeffentlicht(AppRelease(
            app = json.optString("app", app),
            packageName = json.getString("packageName"),
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            file = json.getString("file"),
            sizeBytes = json.getLong("sizeBytes"),
            sha256 = json.getString("sha256"),
            downloadUrl = json.getString("downloadUrl"),
        ))
    }

    private companion object {
        /** Wartezeit auf die Antwort, bevor die Prüfung aufgibt. */
        const val FRIST_MS: Long = 5_000
    }
}
