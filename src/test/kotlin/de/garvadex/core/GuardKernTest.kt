/*
 * Exercises GuardKern against a server started for each test, opening cores through oeffne with
 * the app context or a ZweitesGeraet, which gives a second device its own database, files and
 * preferences. The first test follows one identity from creation, through a reopen with the
 * recovery code still pending, to confirmation and a name change. The second shows that children
 * created in one session appear in a reopened core only after kinderAktualisieren. The third runs
 * one round between two identities, with A taking B's device into a child's supervision group by
 * hand.
 */
package de.garvadex.core

import android.content.Context
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import androidx.work.Worker
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.nachrichten
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Der Guard-Kern gegen den Server-Stand-in: Kennung, Kinder und ein Lauf zwischen zwei Kennungen. */
@RunWith(RobolectricTestRunner::class)
class GuardKernTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server and
     * nothing carries over between tests.
     */
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    /**
     * Defaults to the app context and this test's server; tests pass a ZweitesGeraet for a second
     * device or an address where nothing answers.
     */
    private fun oeffne(context: Context = app, url: String = server.basisUrl) =
        GuardKern.oeffne(context, url, Worker::class.java)

    @Test fun kennungMitWiederherstellungscode() {
        // Without the service nothing is stored.
        oeffne(url = "http://127.0.0.1:1").use { assertEquals(Handlung.KeineVerbindung, it.kennungAnlegen("Ute")) }
        // The code is handed out of the first use block so the reopened core can be compared
        // against it; use closes the first core before the second opens on the same storage.
        val code = oeffne().use { kern ->
            assertEquals(GuardZustand.KeineKennung, kern.zustand())
            // A blank name is rejected, and so is a second creation once an identity exists.
            assertTrue(kern.kennungAnlegen(" ") is Handlung.Abgelehnt)
            val code = (kern.kennungAnlegen("Ute") as Handlung.Erledigt).wert
            assertTrue(kern.kennungAnlegen("Ute") is Handlung.Abgelehnt)
            // Creating the identity also uploads key packages; the service reports 10 remaining
            // because none has been claimed yet.
            val vorrat = kern.api.get("/devices/${kern.self().deviceId}/key-packages") as ApiErgebnis.Erfolg
            assertEquals(10, vorrat.wert.getInt("remaining"))
            code
        }
        oeffne().use { kern ->
            assertEquals(GuardZustand.WiederherstellungscodeOffen(code), kern.zustand())
            assertEquals(Handlung.Erledigt(Unit), kern.wiederherstellungscodeBestaetigen())
            assertEquals("Ute", (kern.zustand() as GuardZustand.Bereit).self.displayName)
            assertEquals(Handlung.Erledigt(Unit), kern.anzeigenameAendern("Ute B."))
            assertEquals("Ute B.", kern.self().displayName)
        }
    }

    @Test fun zweiKinderNachDemWiederoeffnen() {
        oeffne().use { kern ->
            kern.kennungAnlegen("Ute")
            assertTrue(kern.kindAnlegen("") is Handlung.Abgelehnt)
            assertTrue(kern.kindAnlegen("Mia") is Handlung.Erledigt)
            assertTrue(kern.kindAnlegen("Ben") is Handlung.Erledigt)
        }
        oeffne().use { kern ->
            assertTrue(kern.kinderAktualisieren())
            val kinder = kern.kinder()
            assertEquals(listOf("Mia", "Ben"), kinder.map { it.name })
            assertEquals(kinder[0], kern.kind(kinder[0].id))
            // Every new child has this guardian as its only guardian, and that single contact's
            // chatId is the child's own chat.
            assertTrue(kinder.all { k -> k.einzigerGuardian(kern.self()) && k.guardianContacts.single().chatId == k.chatId })
        }
    }

    @Test fun durchlaufHoltAbWasDieAndereKennungSandte() {
        val a = oeffne()
        val b = oeffne(ZweitesGeraet(app))
        a.kennungAnlegen("Ute")
        b.kennungAnlegen("Tom")
        val mia = (a.kindAnlegen("Mia") as Handlung.Erledigt).wert
        // What a guardian invitation will do later: A takes B's device into Mia's supervision group.
        val s = a.sitzung!!
        // Claims one of B's key packages over the API, as the inviting device would, and adds it
        // to Mia's group in A's MLS session.
        val kp = (a.api.post("/identities/${b.self().identityId}/key-packages/claim", null) as ApiErgebnis.Erfolg)
            .wert.getJSONArray("items").getJSONObject(0)
        val aufnahme = s.mls.mitgliedAufnehmen(Hex.zuBytes(mia.supervisionGroupId),
            Base64.decode(kp.getString("keyPackage"), Base64.NO_WRAP))
        val geraetB = b.self().deviceId
        // The epoch sent is one below the epoch after the add, so 1 if aufnahme.epoche is 2. The
        // Welcome goes to B's device, which is also listed as the new member.
        assertTrue(s.postfach.einreichen(mia.supervisionGroupId, aufnahme.epoche.toLong() - 1,
            listOf(Einreichung("Commit", aufnahme.commit), Einreichung("Welcome", aufnahme.welcome, geraetB)),
            mitglieder = listOf(geraetB)) is ApiErgebnis.Erfolg)
        // A text waits in the store, as sending it leaves it, until A's round delivers it.
        a.db.setzeNachricht(Message(Hex.neueKennzeichnung(), mia.chatId, ChatKind.Direct, a.self().identityId,
            SenderRole.Guardian, System.currentTimeMillis(), "Hallo", MessageState.Pending, null))
        // A's round sends the pending text, which leaves it in state Sent.
        a.durchlauf()
        assertEquals(MessageState.Sent, a.db.nachrichten(mia.chatId).single().state)

        // B's round takes in the Welcome, so B's mailbox knows the group, and exactly one envelope
        // is recorded with ergebnis Verarbeitet.
        b.durchlauf()
        assertTrue(b.sitzung!!.postfach.kenntGruppe(mia.supervisionGroupId))
        assertEquals(1, b.db.liesEines("SELECT COUNT(*) FROM processed_envelope WHERE ergebnis = 'Verarbeitet'") { it.getInt(0) })
        val eingang = b.api.get("/devices/$geraetB/inbox") as ApiErgebnis.Erfolg
        // After the round B's server inbox is empty, since what was fetched is no longer waiting
        // there.
        assertEquals(0, eingang.wert.getJSONArray("envelopes").length())
        // These two cores were opened outside use blocks, so they are closed by hand.
        a.close()
        b.close()
    }
}
