/*
 * Checks that texts from a child's device raise a notification tagged with the chat id, and that
 * its content intent opens that chat. A core from guardKern sets up the identity and Mia, a
 * Kindgeraet sends two texts, and durchlauf brings them in. The intent from the notification then
 * starts MainActivity, which shows that chat and clears the new counts.
 */
package de.garvadex.guard

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.Kindgeraet
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.neueJeChat
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.zaehler
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Neue Nachrichten eines Kindes werden je Chat gemeldet; die Meldung öffnet den Chat. */
@RunWith(RobolectricTestRunner::class)
class BenachrichtigungenTest {
    private val server = Server.starte()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * beendeApps closes the activities from starteApp before the server stops, so their background
     * work does not reach into the next test.
     */
    @After fun stop() {
        beendeApps()
        server.stop()
    }

    @Test fun meldungJeChatOeffnetDenChat() {
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit().putString("server", server.basisUrl).commit()
        // Grants POST_NOTIFICATIONS so posting is not blocked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val mia = guardKern(app).use { kern ->
            kern.kennungAnlegen("Ute")
            kern.wiederherstellungscodeBestaetigen()
            val mia = (kern.kindAnlegen("Mia") as Handlung.Erledigt).wert
            Kindgeraet(app, server.basisUrl, kern, mia).use { geraet ->
                repeat(2) {
                    geraet.sende(Nutzlast.TextMessage(mia.chatId, Hex.neueKennzeichnung(), geraet.kern.self().identityId,
                        SenderRole.Child, System.currentTimeMillis(), "Hi $it"))
                }
            }
            kern.durchlauf()
            // Both texts arrive as new, and the first value of zaehler is 2.
            assertEquals(2 to 0, kern.zaehler())
            mia
        }
        // single with the chat id as tag fails if the chat has none or more than one notification.
        val hinweis = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.tag == mia.chatId }
        // The shadow gives back the intent stored in the notification's PendingIntent.
        val absicht = shadowOf(hinweis.notification.contentIntent).savedIntent
        assertEquals(Benachrichtigungen.ZUM_CHAT to mia.chatId, absicht.action to absicht.getStringExtra(Benachrichtigungen.CHAT))

        val a = starteApp(absicht)
        // Starting from that intent shows Mia's chat, and showing it leaves no chat with new
        // messages.
        assertEquals(mia.chatId, a.aktuelleAnsicht?.getTag(R.id.angezeigter_chat))
        assertEquals(emptyMap<String, Int>(), a.kern.neueJeChat())
    }
}
