/*
 * Robolectric tests that drive a parent GuardKern against a started Server, with a Kindgeraet
 * acting for the child created in setup. Each test first clears Anzeige, opens a kern for "Ute",
 * creates the child "Mia" and builds the device. The parent side is advanced with durchlauf and
 * medienUebertragen. The device's hole shows what reached the child, and sende delivers the
 * child's replies. Teardown closes both kerns and stops the server.
 */
package de.garvadex.core

import android.content.Context
import androidx.work.Worker
import de.garvadex.core.daten.Anzeige
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.FeedArt
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.medien.Medienangaben
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.server.Server
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Chats, Medien, Freigaben, Feed und Benachrichtigungen des Guard-Kerns gegen den Server-Stand-in.
 * Das Gerät des Kindes spielt ein zweiter Kern mit seinem eigenen Postfach und seiner MLS-Sitzung.
 */
@RunWith(RobolectricTestRunner::class)
class GuardKernChatsTest {
    /**
     * The field runs once per test instance, so each test gets its own started server, stopped in
     * stop.
     */
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var a: GuardKern
    private lateinit var mia: Child
    private lateinit var geraet: Kindgeraet

    @Before fun start() {
        // Anzeige is called without an instance, so it is cleared first to keep state from one
        // test out of the next.
        Anzeige.leeren()
        a = GuardKern.oeffne(app, server.basisUrl, Worker::class.java)
        a.kennungAnlegen("Ute")
        // The cast fails the setup if the child cannot be created.
        mia = (a.kindAnlegen("Mia") as Handlung.Erledigt).wert
        geraet = Kindgeraet(app, server.basisUrl, a, mia)
    }

    @After fun stop() {
        a.close()
        geraet.close()
        server.stop()
    }

    @Test fun textErreichtDasKindUndWirdZugestellt() {
        // A message of only blank text is rejected.
        assertTrue(a.nachrichtSenden(mia.chatId, " ") is Handlung.Abgelehnt)
        val gesendet = (a.nachrichtSenden(mia.chatId, "Hallo Mia") as Handlung.Erledigt).wert
        assertEquals(MessageState.Sent, gesendet.state)
        // single also asserts that exactly one payload reached the device.
        val text = geraet.hole().single() as Nutzlast.TextMessage
        assertEquals("Hallo Mia" to a.self().identityId, text.text to text.senderIdentityId)
        // The child's delivery receipt is processed by durchlauf, moving the message from Sent to
        // Delivered.
        geraet.sende(Nutzlast.DeliveryReceipt(mia.chatId, text.messageId, System.currentTimeMillis()))
        a.durchlauf()
        assertEquals(MessageState.Delivered, a.nachrichten(mia.chatId).single().state)
    }

    @Test fun medienGehenHinUndZurueck() {
        // 70,000 bytes with a repeating pattern, so the round trip can be checked byte for byte.
        val bild = File(app.cacheDir, "bild.jpg").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        val angaben = Medienangaben(bild, "image/jpeg", null, 4, 3, null)
        // The same details sent as Voice are rejected. As Image they are accepted and start
        // Pending until medienUebertragen uploads them.
        assertTrue(a.medienSenden(mia.chatId, MessageKind.Voice, Medienquelle.Kamera, angaben) is Handlung.Abgelehnt)
        assertEquals(MessageState.Pending,
            (a.medienSenden(mia.chatId, MessageKind.Image, Medienquelle.Kamera, angaben) as Handlung.Erledigt).wert.state)
        assertTrue(a.medienUebertragen())
        assertEquals(MessageState.Sent, a.nachrichten(mia.chatId).single().state)
        // The child's device loads and opens what arrived, then sends a picture back.
        val ankunft = (geraet.hole().single() as Nutzlast.MediaMessage).media
        // The child downloads into teil(ankunft), takes the download over, and decrypts it back to
        // the original bytes.
        assertTrue(geraet.kern.api.holeDatei("/media/${ankunft.mediaId}", geraet.kern.speicher.teil(ankunft)) is ApiErgebnis.Erfolg)
        geraet.kern.speicher.uebernimmDownload(ankunft)
        assertArrayEquals(bild.readBytes(), geraet.kern.speicher.klartext(ankunft))
        val ref = geraet.hochgeladen(bild)
        geraet.sende(Nutzlast.MediaMessage(mia.chatId, Hex.neueKennzeichnung(), geraet.kern.self().identityId, SenderRole.Child,
            1L, 1L, MessageKind.Image, ref), listOf(ref.mediaId))
        a.durchlauf()
        // Here first() is the child's picture. It stays Loading after durchlauf until
        // medienUebertragen fetches it.
        assertEquals(MediaAvailability.Loading, a.nachrichten(mia.chatId).first().mediaAvailability)
        assertTrue(a.medienUebertragen())
        val zurueck = a.nachrichten(mia.chatId).first()
        assertEquals(MediaAvailability.Available to SenderRole.Child, zurueck.mediaAvailability to zurueck.senderRole)
        assertArrayEquals(bild.readBytes(), a.speicher.klartext(zurueck.media!!))
    }

    @Test fun medienWartenImFeedAufDieFreigabe() {
        val bild = File(app.cacheDir, "bild.jpg").apply { writeBytes(ByteArray(1000) { 7 }) }
        // Two request ids: frei will be approved and ab rejected.
        val (frei, ab) = List(2) { Hex.neueKennzeichnung() }
        for (id in listOf(frei, ab)) {
            val ref = geraet.hochgeladen(bild)
            geraet.sende(Nutzlast.MediaReviewRequest(id, Hex.neueKennzeichnung(), ChatKind.Direct, 1L, MessageKind.Image, ref,
                geraet.kern.self().deviceId), listOf(ref.mediaId))
        }
        a.durchlauf()
        // Both requests wait in Loading. A decision before the media is downloaded is rejected.
        assertTrue(wartendeFreigaben(a).all { it.pruefung.mediaAvailability == MediaAvailability.Loading })
        assertTrue(medienEntscheiden(a, frei, mia.id, true) is Handlung.Abgelehnt)
        a.medienUebertragen()
        // After the transfer, both wait in the order they were sent, and both decisions succeed.
        assertEquals(listOf(frei, ab), wartendeFreigaben(a).map { it.pruefung.messageId })
        assertEquals(Handlung.Erledigt(Unit), medienEntscheiden(a, frei, mia.id, true))
        assertEquals(Handlung.Erledigt(Unit), medienEntscheiden(a, ab, mia.id, false))
        assertEquals(emptyList<Freigabekarte>(), wartendeFreigaben(a))
        // Beside the pairing of Mia's device, the feed holds both decisions.
        assertEquals(setOf(FeedArt.CodeRedeemed, FeedArt.MediaRejected, FeedArt.MediaApproved),
            a.feed(30).zeilen.map { it.eintrag.eventKind }.toSet())
        // Only the rejected item is found by abgelehnteZuEintrag. The approved one yields null.
        assertEquals(ReviewState.Rejected, abgelehnteZuEintrag(a, ab, mia.id)!!.pruefung.state)
        assertNull(abgelehnteZuEintrag(a, frei, mia.id))
        // The child's device learns both decisions.
        assertEquals(mapOf(frei to ReviewState.Approved, ab to ReviewState.Rejected),
            geraet.hole().filterIsInstance<Nutzlast.MediaDecision>().associate { it.messageId to it.decision })
    }
}
