package de.garvadex.guard

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.ZweitesGeraet
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Weckruf
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Der erste Start gegen den Server-Stand-in: Anzeigename, Wiederherstellungscode, Reiter; ein Weckruf. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun url() {
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit().putString("server", server.basisUrl).commit()
    }

    @After fun stop() = server.stop()

    @Test fun ersterStartBisZuDenReitern() {
        val steuerung = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = steuerung.get()
        val wurzel = a.window.decorView
        assertTrue(texte(wurzel).contains(a.getString(R.string.anzeigename_titel)))
        // An empty name is refused and the page stays.
        tippe(wurzel, a.getString(R.string.weiter))
        warte { texte(wurzel).any { it.contains("leer") } }
        // single() fails the test unless the page has exactly one text field.
        alle(wurzel).filterIsInstance<EditText>().single().setText("Ute")
        tippe(wurzel, a.getString(R.string.weiter))
        warte { texte(wurzel).contains(a.getString(R.string.wiederherstellung_titel)) }
        tippe(wurzel, a.getString(R.string.wiederherstellung_gesichert))
        warte { texte(wurzel).contains(a.getString(R.string.tab_kinder)) }
        tippe(wurzel, a.getString(R.string.tab_kinder))
        warte { texte(wurzel).contains(a.getString(R.string.kinder_titel)) }
        for (name in listOf("Mia", "Ben")) {
            tippe(wurzel, a.getString(R.string.kind_anlegen))
            // The newest dialog is the sheet the tap just opened; its own decor view holds the
            // field and the button.
            val blatt: Dialog = ShadowDialog.getLatestDialog()
            alle(blatt.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
            tippe(blatt.window!!.decorView, a.getString(R.string.anlegen))
            warte { texte(wurzel).contains(name) }
        }
        tippe(wurzel, a.getString(R.string.tab_einstellungen))
        warte { texte(wurzel).contains("Ute") }
        tippe(wurzel, a.getString(R.string.anzeigename_aendern))
        val blatt: Dialog = ShadowDialog.getLatestDialog()
        alle(blatt.window!!.decorView).filterIsInstance<EditText>().single().setText("Ute B.")
        tippe(blatt.window!!.decorView, a.getString(R.string.speichern))
        warte { texte(wurzel).contains("Ute B.") }
        // Back: a sub-page goes to its tab's root, a tab root leaves.
        tippe(wurzel, a.getString(R.string.tab_kinder))
        warte { texte(wurzel).contains("Mia") }
        // Takes the first clickable view holding "Mia" that is not itself a TextView, so the click
        // goes to the row and not to its label.
        alle(wurzel).first { it.isClickable && texte(it).contains("Mia") && it !is TextView }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The add button's content description marks the tab root: it is gone on the child's
        // sub-page and is back after one back press.
        assertTrue(alle(wurzel).none { it.contentDescription == a.getString(R.string.kind_anlegen) })
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alle(wurzel).any { it.contentDescription == a.getString(R.string.kind_anlegen) })
        a.onBackPressedDispatcher.onBackPressed()
        // A second back at the tab root finishes the activity; destroy() then ends its lifecycle.
        assertTrue(a.isFinishing)
        steuerung.destroy()
    }

    @Test fun weckrufOhneAppHoltAb() {
        // No app runs: an activity left by an earlier test no longer takes the wake-up.
        Weckruf.ziel()?.let { Weckruf.gibtAb(it) }
        // Ute's identity is made on this device, and its ids are kept after the kernel closes for
        // the calls below.
        val ute = GuardKern.oeffne(app, server.basisUrl, Medienuebertragung::class.java).use { it.kennungAnlegen("Ute"); it.self() }
        // Another guardian takes this device into his child's group and writes there.
        GuardKern.oeffne(ZweitesGeraet(app), server.basisUrl, Medienuebertragung::class.java).use { b ->
            b.kennungAnlegen("Tom")
            // The cast fails the test if creating the child does not finish.
            val mia = (b.kindAnlegen("Mia") as Handlung.Erledigt).wert
            // Claims one of Ute's key packages from the server, as base64 text.
            val kp = (b.api.post("/identities/${ute.identityId}/key-packages/claim", null) as ApiErgebnis.Erfolg)
                .wert.getJSONArray("items").getJSONObject(0).getString("keyPackage")
            val s = b.sitzung!!
            val aufnahme = s.mls.mitgliedAufnehmen(Hex.zuBytes(mia.supervisionGroupId), Base64.decode(kp, Base64.NO_WRAP))
            // The commit and a Welcome for Ute's device go in one submission to the child's
            // supervision group, with Ute as a member, at one below the epoch the add reports.
            s.postfach.einreichen(mia.supervisionGroupId, aufnahme.epoche.toLong() - 1,
                listOf(Einreichung("Commit", aufnahme.commit), Einreichung("Welcome", aufnahme.welcome, ute.deviceId)),
                mitglieder = listOf(ute.deviceId))
        }
        // Opens a fresh kernel for each call and counts the envelopes waiting in Ute's inbox.
        val eingang = {
            GuardKern.oeffne(app, server.basisUrl, Medienuebertragung::class.java).use {
                (it.api.get("/devices/${ute.deviceId}/inbox") as ApiErgebnis.Erfolg).wert.getJSONArray("envelopes").length()
            }
        }
        // The submission left exactly one envelope for Ute.
        assertEquals(1, eingang())
        // An empty message is enough: with no target activity the service fetches by itself, which
        // empties the inbox.
        Robolectric.buildService(WeckrufDienst::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(0, eingang())
    }
}
