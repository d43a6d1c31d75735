/*
 * Drives the update flow in MainActivity's settings tab and on the device page, against builds
 * published on the test server. starte writes the server and update host into the "garvadex"
 * preferences, creates and confirms an identity with a short-lived GuardKern, then launches the
 * activity. pruefe also opens Einstellungen and taps the button for checking again. Update work
 * runs on real threads, so the helpers poll for visible text while idling the main looper. Cases
 * cover a newer build handed to the package installer, a wrong checksum, the same version, no
 * build, an unreachable host and a child device reporting an older version.
 */
package de.garvadex.guard

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Worker
import de.garvadex.core.ApkLader
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Kindgeraet
import de.garvadex.core.daten.Child
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Aktualisierung im Reiter Einstellungen und die Geräteseite gegen den Update-Weg des Server-Stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AktualisierungTest {
    private val server = Server.starte()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The bytes published as the build in each test.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * Set only in starte; stop calls it, so every test here must go through starte or pruefe.
     */
    private lateinit var aktivitaet: ActivityController<MainActivity>

    @After fun stop() {
        aktivitaet.pause().stop().destroy()
        server.stop()
    }

    /** Startet die App mit fertiger Kennung und Update-Host [host]; [vorher] bereitet den Kern vor. */
    private fun starte(host: String = server.basisUrl, vorher: (GuardKern) -> Unit = {}): MainActivity {
        // commit writes synchronously, so the activity built below already reads both hosts.
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit()
            .putString("server", server.basisUrl).putString("updates", host).commit()
        // use closes this core before the activity opens its own on the same app context.
        GuardKern.oeffne(app, server.basisUrl, Worker::class.java).use {
            it.kennungAnlegen("Ute")
            it.wiederherstellungscodeBestaetigen()
            vorher(it)
        }
        aktivitaet = Robolectric.buildActivity(MainActivity::class.java).setup()
        return aktivitaet.get()
    }

    /** Reiter Einstellungen, „Erneut prüfen“. */
    private fun pruefe(host: String = server.basisUrl) = starte(host).apply {
        oeffneTab(Tab.Einstellungen)
        klicke(getString(R.string.erneut_pruefen))
    }

    /**
     * Depth-first collection of every TextView under v, hidden ones included.
     */
    private fun MainActivity.texte(v: View = window.decorView): List<TextView> =
        (if (v is TextView) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { texte(v.getChildAt(it)) } else emptyList())

    /** Wartet, bis [bedingung] etwas liefert; Hintergrundarbeit läuft auf echten Threads. */
    private fun <T> warte(bedingung: () -> T?): T {
        // Up to 200 tries 25 ms apart, about five seconds plus idling, before the AssertionError.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            bedingung()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("Nicht eingetreten")
    }

    private fun MainActivity.warte(text: String): TextView =
        warte { texte().firstOrNull { it.text.toString() == text } }

    private fun MainActivity.klicke(text: String) = warte(text).performClick()

    @Test fun neuereVersionWirdGeladenGeprueftUndInstalliert() {
        server.veroeffentliche("guard", 2, "1.1", apk)
        pruefe().apply {
            // Version code 2 is newer than the installed code 1, so it is offered with its name
            // and code.
            warte(getString(R.string.zustand_update, "1.1", 2))
            klicke(getString(R.string.jetzt_aktualisieren))
            // Installs from this app are allowed in the system settings; the page follows on return.
            klicke(getString(R.string.freigabe_oeffnen))
            // Granting the permission and then pausing and resuming makes the page read the
            // permission again.
            shadowOf(packageManager).setCanRequestPackageInstalls(true)
            aktivitaet.pause().resume()
            klicke(getString(R.string.laden))
            // Exactly one installer session must appear, opened for this app's package.
            val sitzung = warte { packageManager.packageInstaller.allSessions.singleOrNull() }
            assertEquals(packageName, sitzung.appPackageName)
            // The file was written into the session and deleted; the shadow's commit sends the status.
            assertTrue(ApkLader.verzeichnis(this).listFiles().isNullOrEmpty())
            // The status action is built from the package name and session id; a broadcast with it
            // shows that the session's commit reported back.
            val status = "$packageName.INSTALL_STATUS.${sitzung.sessionId}"
            assertTrue(shadowOf(app).broadcastIntents.any { it.action == status })
        }
    }

    @Test fun falschePruefsummeWirdAbgelehnt() {
        // Sixty-four zeros as the published SHA-256, which the downloaded bytes will not match.
        server.veroeffentliche("guard", 2, "1.1", apk, sha256 = "0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        pruefe().apply {
            klicke(getString(R.string.jetzt_aktualisieren))
            klicke(getString(R.string.laden))
            warte(getString(R.string.lade_pruefsumme_falsch))
            // A failed checksum stops before any installer session is opened.
            assertTrue(packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test fun gleicheVersionIstAktuell() {
        // The manifest's version (1.0, code 1) is the one installed: the same build is not offered.
        server.veroeffentliche("guard", 1, "1.0", apk)
        pruefe().apply {
            warte(getString(R.string.version_installiert, "1.0", 1))
            warte(getString(R.string.zustand_aktuell))
        }
    }

    @Test fun keinBuild() {
        // With nothing published, the check reports that there is no build.
        pruefe().apply { warte(getString(R.string.zustand_kein_build)) }
    }

    @Test fun hostNichtErreichbar() {
        // Port 1 on the loopback address has nothing listening, so the check cannot be made.
        pruefe("http://127.0.0.1:1").apply { warte(getString(R.string.zustand_nicht_pruefbar)) }
    }

    @Test fun geraeteseiteVergleichtMitDemKinderRelease() {
        // The child release is code 3, while the device below reports code 2, so the page shows
        // the device as out of date.
        server.veroeffentliche("child", 3, "1.2", apk)
        lateinit var mia: Child
        starte { kern ->
            mia = (kern.kindAnlegen("Mia") as Handlung.Erledigt).wert
            // The device pairs, sends its DeviceVersion into Mia's supervision group and is
            // closed; the guardian's round then stores the report before the activity starts.
            Kindgeraet(app, server.basisUrl, kern, mia).use { g ->
                g.sende(Nutzlast.DeviceVersion(g.kern.self().deviceId, "i1", 2, "1.1", 1L))
            }
            kern.durchlauf()
        }.apply {
            // The page shows the reported version, the out-of-date state and the child's name.
            oeffneGeraeteSeite(mia.id)
            warte(getString(R.string.gemeldete_version, "1.1", 2))
            warte(getString(R.string.geraet_veraltet_zustand))
            warte("Mia")
        }
    }
}
