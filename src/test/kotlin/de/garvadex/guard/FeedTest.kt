package de.garvadex.guard

import android.content.Context
import android.content.Intent
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.Kindgeraet
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.FeedArt
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.server.Server
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Der Feed-Reiter gegen den Server-Stand-in: Seiten zu 30 Einträgen, Freigeben und Ablehnen. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var mia: Child

    /** Legt Kennung und Kind an, bevor die App mit [absicht] startet; [vorher] bereitet den Feed vor. */
    private fun starte(absicht: Intent, vorher: (GuardKern) -> Unit): MainActivity {
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit().putString("server", server.basisUrl).commit()
        GuardKern.oeffne(app, server.basisUrl, Medienuebertragung::class.java).use { kern ->
            kern.kennungAnlegen("Ute")
            kern.wiederherstellungscodeBestaetigen()
            mia = (kern.kindAnlegen("Mia") as Handlung.Erledigt).wert
            vorher(kern)
        }
        return starteApp(absicht)
    }

    @After fun stop() {
        beendeApps()
        server.stop()
    }

    @Test fun seiteHaeltDreissigZeilenUndSagtDassMehrKommen() {
        val a = starte(Intent()) { kern ->
            repeat(31) { i ->
                kern.ablage.feed.eintragen(FeedEntry("e$i", mia.id, FeedArt.CodeCreated, i + 1L, i + 1L, "x", "Tom", null,
                    mapOf("codeKind" to "Guardian")))
            }
        }
        val wurzel = a.window.decorView
        tippe(wurzel, a.getString(R.string.tab_feed))
        val kopf = a.getString(R.string.feed_kopf, "Mia", a.getString(R.string.feed_code_created))
        warte { texte(wurzel).count { it == kopf } == 30 }
        tippe(wurzel, a.getString(R.string.feed_aeltere))
        warte { texte(wurzel).count { it == kopf } == 31 }
        assertTrue(alle(wurzel).none { it.contentDescription == a.getString(R.string.feed_aeltere) })
    }

    @Test fun medienWartenBisZurFreigabe() {
        lateinit var geraet: Kindgeraet
        val (frei, ab) = List(2) { Hex.neueKennzeichnung() }
        val a = starte(Intent(Benachrichtigungen.ZUM_FEED)) { kern ->
            geraet = Kindgeraet(app, server.basisUrl, kern, mia)
            val bild = File(app.cacheDir, "bild.jpg").apply { writeBytes(ByteArray(1000) { 7 }) }
            for (id in listOf(frei, ab)) {
                val ref = geraet.hochgeladen(bild)
                geraet.sende(Nutzlast.MediaReviewRequest(id, Hex.neueKennzeichnung(), ChatKind.Direct, 1L,
                    MessageKind.Image, ref, geraet.kern.self().deviceId), listOf(ref.mediaId))
            }
            kern.durchlauf()
        }
        val wurzel = a.window.decorView
        val freigeben = a.getString(R.string.freigeben)
        warte { alle(wurzel).count { it.contentDescription == freigeben && it.isEnabled } == 2 }
        tippe(wurzel, freigeben)
        tippe(ShadowDialog.getLatestDialog().window!!.decorView, freigeben)
        warte { alle(wurzel).count { it.contentDescription == freigeben } == 1 }
        tippe(wurzel, a.getString(R.string.ablehnen))
        val bild = a.getString(R.string.medien_bild)
        warte {
            texte(wurzel).containsAll(listOf(a.getString(R.string.feed_media_approved, bild, "Mia"),
                a.getString(R.string.feed_media_rejected, bild, "Mia")))
        }
        // The rejected one stays in the feed and can still be approved after all.
        assertTrue(alle(wurzel).any { it.contentDescription == a.getString(R.string.doch_freigeben) })
        assertEquals(setOf(frei, ab), geraet.hole().filterIsInstance<Nutzlast.MediaDecision>().map { it.messageId }.toSet())
        geraet.close()
    }
}
