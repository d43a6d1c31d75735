/*
 * Drives the chat list, a chat and the full view through MainActivity, with a Kindgeraet playing
 * Mia's device on its own files. start writes the server into preferences, creates and confirms an
 * identity and Mia with a short-lived core, closes it, builds the activity, then pairs the device
 * through the activity's own kern. Tests find views by text or content description with alle,
 * texte, warte and tippe and wait for background work to show. stop destroys the activity first,
 * then closes the device and stops the server.
 */
package de.garvadex.guard

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import androidx.camera.video.mp4
import androidx.work.Worker
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.Kindgeraet
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.medien.Medienangaben
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.ui.ZoomBild
import de.garvadex.server.Server
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Chatliste, Chat und Vollansicht durch die MainActivity gegen den Server-Stand-in; das Gerät
 * des Kindes spielt ein zweiter Kern mit eigenen Dateien.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var steuerung: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var mia: Child
    private lateinit var geraet: Kindgeraet
    /**
     * A getter, so every use reads the current window's root view.
     */
    private val wurzel get() = a.window.decorView

    @Before fun start() {
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit().putString("server", server.basisUrl).commit()
        GuardKern.oeffne(app, server.basisUrl, Worker::class.java).use { k ->
            k.kennungAnlegen("Ute")
            k.wiederherstellungscodeBestaetigen()
            mia = (k.kindAnlegen("Mia") as Handlung.Erledigt).wert
        }
        steuerung = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = steuerung.get()
        // Pairing goes through a.kern, so the pairing code comes from the core the activity holds.
        geraet = Kindgeraet(app, server.basisUrl, a.kern, mia)
    }

    @After fun stop() {
        steuerung.pause().stop().destroy()
        geraet.close()
        server.stop()
    }

    @Test fun textErscheintImChatUndErreichtDasKind() {
        a.oeffneTab(Tab.Chats)
        // The clickable view that is not itself a TextView but contains "Mia" is the chat row, not
        // its label.
        alle(wurzel).first { it.isClickable && it !is TextView && texte(it).contains("Mia") }.performClick()
        // The shown chat is marked with its chat id under the tag angezeigter_chat.
        warte { a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat) == mia.chatId }
        val feld = alle(wurzel).filterIsInstance<EditText>().single()
        val senden = alle(wurzel).first { it.contentDescription == a.getString(R.string.senden) }
        // Blanks are not sent, even when the disabled button is clicked.
        feld.setText("   ")
        assertFalse(senden.isEnabled)
        senden.performClick()
        feld.setText("Hallo Mia")
        assertTrue(senden.isEnabled)
        senden.performClick()
        // After sending, the field is cleared and the text appears in the chat.
        warte { feld.text.isEmpty() && texte(wurzel).contains("Hallo Mia") }
        // Exactly one message is stored, so the blank click stored nothing.
        assertEquals(listOf("Hallo Mia" to MessageState.Sent), a.kern.nachrichten(mia.chatId).map { it.text to it.state })
        // A line ending with the Sent label shows the message's state in the chat.
        assertTrue(texte(wurzel).any { it.endsWith(a.getString(R.string.zustand_sent)) })
        // The device fetches exactly one TextMessage, and it carries the guardian's identity as
        // sender.
        val text = geraet.hole().filterIsInstance<Nutzlast.TextMessage>().single()
        assertEquals("Hallo Mia" to a.kern.self().identityId, text.text to text.senderIdentityId)
    }

    @Test fun listeZeigtGruppeMitZahlDerNeuen() {
        // The new group holds Mia, and its id is the chat group id used below.
        val anlage = (a.kern.gruppeAnlegen("Klasse 4b", listOf(mia.id), false) as Handlung.Erledigt).wert
        val gruppe = anlage.chatGroupId
        // The device fetches first, taking in what the group's creation left for it, before it
        // sends into the group.
        geraet.hole()
        repeat(2) {
            assertTrue(geraet.kern.sitzung!!.postfach.sende(gruppe, Nutzlast.GroupTextMessage(gruppe, Hex.neueKennzeichnung(),
                geraet.kern.self().identityId, SenderRole.Child, "Mia", System.currentTimeMillis(), "Hi $it")) is ApiErgebnis.Erfolg)
        }
        // The guardian's round brings in both texts, which count as new.
        a.kern.durchlauf()
        a.oeffneTab(Tab.Chats)
        // The list row's badge reads the group name with the count 2.
        warte { alle(wurzel).any { it.contentDescription == a.getString(R.string.zaehlmarke_neu, "Klasse 4b", 2) } }
        // The row previews the latest text with the sender's name in front.
        assertTrue(texte(wurzel).contains("Mia: Hi 1"))
        // The tab bar shows the tab's label beside its badge.
        val chats = a.getString(R.string.tab_chats)
        val reiter = alle(wurzel).single { it.contentDescription == a.getString(R.string.zaehlmarke_neu, chats, 2) }
        // The label must actually be laid out, shown and of nonzero size next to the badge.
        assertTrue(alle(reiter).any { it is TextView && it.text == chats && it.isShown && it.width > 0 && it.height > 0 })
    }

    @Test fun bildImChatOeffnetDieVollansicht() {
        // Mia's saving rule is set to true through freigabestufeAendern before the picture
        // arrives.
        assertTrue(a.kern.freigabestufeAendern(mia.id, Regelaenderung.speichern(true)) is Handlung.Erledigt)
        val datei = File(app.cacheDir, "bild.png")
        // A 40×30 red PNG, whose bytes are compared with the saved copy at the end.
        datei.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The notification's way into the chat.
        steuerung.newIntent(Intent(Benachrichtigungen.ZUM_CHAT).putExtra(Benachrichtigungen.CHAT, mia.chatId))
        warte { a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat) == mia.chatId }
        // Mia sends the picture; the open chat loads it through Medienuebertragung, then it can be tapped.
        val ref = geraet.hochgeladen(datei)
        // The uploaded media id is passed with the message, next to the reference inside it.
        geraet.sende(Nutzlast.MediaMessage(mia.chatId, Hex.neueKennzeichnung(), geraet.kern.self().identityId, SenderRole.Child,
            1L, 1L, MessageKind.Image, ref), listOf(ref.mediaId))
        tippe(wurzel, a.getString(R.string.medien_bild))
        // After the tap and idling, the full view is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.aktuelleAnsicht is Vollflaeche)
        // The decrypted picture itself arrives in the zoomable view.
        val zoom = alle(wurzel).filterIsInstance<ZoomBild>().single()
        warte { zoom.drawable != null }
        // Saved decrypted into the device's media store.
        tippe(wurzel, a.getString(R.string.speichern))
        warte { ShadowToast.getTextOfLatestToast() == a.getString(R.string.gespeichert) }
        val bilder = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The media store holds exactly one image, whose id is read for the comparison.
        val id = app.contentResolver.query(bilder, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { assertEquals(1, it.count); it.moveToFirst(); it.getLong(0) }
        // The stored image matches the original PNG byte for byte, so it was saved decrypted.
        assertArrayEquals(datei.readBytes(), app.contentResolver.openInputStream(ContentUris.withAppendedId(bilder, id))!!.use { it.readBytes() })
        // Back leads into the chat again.
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The chat is shown again, identified by its tag.
        assertEquals(mia.chatId, a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat))
    }

    @Test fun spracheUndVideoLaufenMitIhrerZeit() {
        // Ute's voice message of 2.5 s; Mia's device sends a video of 3 s (MPEG-4 as the stand-ins write them).
        val sprache = File(app.cacheDir, "s.m4a").apply { writeBytes(mp4(2500)) }
        // Ute's voice message is sent as a recording with a duration of 2500 ms.
        assertTrue(a.kern.medienSenden(mia.chatId, MessageKind.Voice, Medienquelle.Aufnahme,
            Medienangaben(sprache, "audio/mp4", 2500, null, null, null)) is Handlung.Erledigt)
        // The video is uploaded with its mime type and a 3000 ms duration.
        val film = geraet.hochgeladen(File(app.cacheDir, "f.mp4").apply { writeBytes(mp4(3000)) }, "video/mp4", 3000)
        geraet.sende(Nutzlast.MediaMessage(mia.chatId, Hex.neueKennzeichnung(), geraet.kern.self().identityId, SenderRole.Child,
            1L, 1L, MessageKind.Video, film), listOf(film.mediaId))
        a.kern.durchlauf()
        // Waits until the guardian's round has made the video available, not just known.
        warte { a.kern.nachrichten(mia.chatId).any { it.kind == MessageKind.Video && it.mediaAvailability == MediaAvailability.Available } }
        // The chat is shown directly instead of through the list.
        a.zeige(a.chatAnsicht(mia.chatId))
        // tippe takes the first matching play button in view order.
        tippe(wurzel, a.getString(R.string.abspielen))
        // Playback shows the clock at 0:01 together with a pause button.
        warte { texte(wurzel).contains("0:01") && alle(wurzel).any { it.contentDescription == a.getString(R.string.pausieren) } }
        // It ends after its duration.
        warte { alle(wurzel).any { it.contentDescription == a.getString(R.string.abspielen) } }
        // The clickable video tile; after that, play shows position and total as "0:01 / 0:03".
        alle(wurzel).first { it.contentDescription == a.getString(R.string.medien_video) && it.isClickable }.performClick()
        tippe(wurzel, a.getString(R.string.abspielen))
        warte { texte(wurzel).contains("0:01 / 0:03") }
        tippe(wurzel, a.getString(R.string.pausieren))
        // The position texts, taken while paused.
        val stand = texte(wurzel).filter { " / " in it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two more seconds of main-looper time leave the paused position unchanged.
        assertEquals(stand, texte(wurzel).filter { " / " in it })
        tippe(wurzel, a.getString(R.string.abspielen))
        // Playing again continues from there, reaching 0:02 of 0:03.
        warte { texte(wurzel).contains("0:02 / 0:03") }
    }
}
