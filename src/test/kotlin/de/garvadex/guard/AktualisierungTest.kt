package de.garvadex.guard

import android.app.Application
import android.content.Context
import de.garvadex.core.ApkInstaller
import de.garvadex.core.ApkLader
import de.garvadex.core.InstalledApp
import de.garvadex.core.UpdateStand
import de.garvadex.core.Versionspruefung
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Aktualisierung gegen den Update-Weg des Server-Stand-ins: Prüfen, Laden, SHA-256, Installation. */
@RunWith(RobolectricTestRunner::class)
class AktualisierungTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val apk = ByteArray(200_000) { it.toByte() }

    @After fun stop() = server.stop()

    private fun pruefe() = Versionspruefung(server.basisUrl, "guard").pruefen(InstalledApp(1, "1.0"))

    @Test fun neuereVersionWirdGeladenUndInstalliert() {
        server.veroeffentliche("guard", 2, "1.1", apk)
        val release = (pruefe() as UpdateStand.UpdateAvailable).release
        var gelesen = 0L
        val ergebnis = ApkLader(ApkLader.verzeichnis(app)).lade(release) { n, _ -> gelesen = n }
        val datei = (ergebnis as ApkLader.Ergebnis.Geprueft).datei
        assertEquals(apk.size.toLong(), gelesen)
        ApkInstaller(app).installiere(datei) {}
        val sitzung = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, sitzung.appPackageName)
        assertFalse(datei.exists())
        // The shadow's commit sends the session's status broadcast at once.
        val status = "${app.packageName}.INSTALL_STATUS.${sitzung.sessionId}"
        assertTrue(shadowOf(app as Application).broadcastIntents.any { it.action == status })
    }

    @Test fun falschePruefsummeWirdAbgelehnt() {
        server.veroeffentliche("guard", 2, "1.1", apk, sha256 = "0".repeat(64))
        val release = (pruefe() as UpdateStand.UpdateAvailable).release
        val ergebnis = ApkLader(ApkLader.verzeichnis(app)).lade(release) { _, _ -> }
        assertTrue((ergebnis as ApkLader.Ergebnis.Fehlgeschlagen).pruefsummeFalsch)
        assertTrue(ApkLader.verzeichnis(app).listFiles().isNullOrEmpty())
    }

    @Test fun keinBuildUndUnerreichbar() {
        assertEquals(UpdateStand.NoBuildPublished, pruefe())
        assertTrue(Versionspruefung("http://127.0.0.1:1", "guard").pruefen(InstalledApp(1, "1.0")) is UpdateStand.Unreachable)
    }
}
