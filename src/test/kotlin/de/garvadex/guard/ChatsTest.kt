package de.garvadex.guard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.work.Worker
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.Kindgeraet
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.ui.ZoomBild
import de.garvadex.server.Server
import java.io.File
import org.junit.After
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
        geraet = Kindgeraet(app, server.basisUrl, a.kern, mia)
    }

    @After fun stop() {
        steuerung.pause().stop().destroy()
        geraet.close()
        server.stop()
    }

    @Test fun textErscheintImChatUndErreichtDasKind() {
        a.oeffneTab(Tab.Chats)
        alle(wurzel).first { it.isClickable && it !is TextView && texte(it).contains("Mia") }.performClick()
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
        warte { feld.text.isEmpty() && texte(wurzel).contains("Hallo Mia") }
        assertEquals(listOf("Hallo Mia" to MessageState.Sent), a.kern.nachrichten(mia.chatId).map { it.text to it.state })
        assertTrue(texte(wurzel).any { it.endsWith(a.getString(R.string.zustand_sent)) })
        val text = geraet.hole().filterIsInstance<Nutzlast.TextMessage>().single()
        assertEquals("Hallo Mia" to a.kern.self().identityId, text.text to text.senderIdentityId)
    }

    @Test fun listeZeigtGruppeMitZahlDerNeuen() {
        val anlage = (a.kern.gruppeAnlegen("Klasse 4b", listOf(mia.id), false) as Handlung.Erledigt).wert
        val gruppe = anlage.chatGroupId
        geraet.hole()
        repeat(2) {
            assertTrue(geraet.kern.sitzung!!.postfach.sende(gruppe, Nutzlast.GroupTextMessage(gruppe, Hex.neueKennzeichnung(),
                geraet.kern.self().identityId, SenderRole.Child, "Mia", System.currentTimeMillis(), "Hi $it")) is ApiErgebnis.Erfolg)
        }
        a.kern.durchlauf()
        a.oeffneTab(Tab.Chats)
        warte { alle(wurzel).any { it.contentDescription == a.getString(R.string.zaehlmarke_neu, "Klasse 4b", 2) } }
        assertTrue(texte(wurzel).contains("Mia: Hi 1"))
    }

    @Test fun bildImChatOeffnetDieVollansicht() {
        val datei = File(app.cacheDir, "bild.png")
        datei.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The notification's way into the chat.
        steuerung.newIntent(Intent(Benachrichtigungen.ZUM_CHAT).putExtra(Benachrichtigungen.CHAT, mia.chatId))
        warte { a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat) == mia.chatId }
        // Mia sends the picture; the open chat loads it through Medienuebertragung, then it can be tapped.
        val ref = geraet.hochgeladen(datei)
        geraet.sende(Nutzlast.MediaMessage(mia.chatId, Hex.neueKennzeichnung(), geraet.kern.self().identityId, SenderRole.Child,
            1L, 1L, MessageKind.Image, ref), listOf(ref.mediaId))
        tippe(wurzel, a.getString(R.string.medien_bild))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.aktuelleAnsicht is Vollflaeche)
        // The decrypted picture itself arrives in the zoomable view.
        val zoom = alle(wurzel).filterIsInstance<ZoomBild>().single()
        warte { zoom.drawable != null }
        // Back leads into the chat again.
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mia.chatId, a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat))
    }
}
