package de.garvadex.guard

import android.content.Context
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.Hex
import de.garvadex.core.ZweitesGeraet
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Regeln
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.server.Server
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Kinder durch die Bildschirme der App gegen den Server-Stand-in: Ute bedient die App, Tom ist
 * ein Kern auf einem zweiten Gerät, Kindgeräte lösen Kopplungscodes über den Stand-in ein.
 */
@RunWith(RobolectricTestRunner::class)
class KinderAnsichtenTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val kerne = mutableListOf<GuardKern>()
    private val aktivitaeten = mutableListOf<ActivityController<MainActivity>>()

    @After fun stop() {
        aktivitaeten.forEach { it.pause().stop().destroy() }
        kerne.forEach { it.close() }
        server.stop()
    }

    @Test fun regelWartetOhneVerbindungUndGiltDanach() {
        val mia = ute("Mia").single()
        var a = starte("http://127.0.0.1:1")
        zuKind(a, "Mia", R.string.abschnitt_freigabestufen)
        segment(a, a.getString(R.string.regel_mitlesen), a.getString(R.string.nein)).performClick()
        warte { texte(a).contains(a.getString(R.string.regel_ausstehend, "ReadAlong → false")) }
        aktivitaeten.removeAt(0).pause().stop().destroy()
        a = starte(server.basisUrl)
        zuKind(a, "Mia", R.string.abschnitt_freigabestufen)
        segment(a, a.getString(R.string.regel_speichern), a.getString(R.string.ja)).performClick()
        warte { a.kern.kind(mia.id)!!.ruleChanges.size == 2 }
        warte { texte(a).none { it.startsWith(a.getString(R.string.regel_ausstehend, "")) } }
        assertEquals(listOf(false, true), a.kern.kind(mia.id)!!.rules.let { listOf(it.readAlong, it.saveToDevice) })
    }

    @Test fun kopplungscodeWirdEingeloestUndEinBeendeterNicht() {
        val mia = ute("Mia").single()
        val a = starte(server.basisUrl)
        tippe(a, a.getString(R.string.tab_kinder))
        tippe(a, a.getString(R.string.geraet_koppeln))
        assertTrue(Kindgeraet().loest(kopplungscode(a)) is ApiErgebnis.Erfolg)
        warte { texte(a).contains(a.getString(R.string.kopplung_fertig)) }
        assertTrue(a.kern.kind(mia.id)!!.hatProfil)
        tippe(a, a.getString(R.string.fertig))
        tippe(a, a.getString(R.string.weiteres_geraet_koppeln))
        val beendet = kopplungscode(a)
        tippe(a, a.getString(R.string.abbrechen))
        warte { Kindgeraet().loest(beendet) is ApiErgebnis.Abgelehnt }
        // Back on a later screen is that screen's, not a left pairing page's.
        tippe(a, a.getString(R.string.tab_chats))
        val chats = a.aktuelleAnsicht
        a.onBackPressedDispatcher.onBackPressed()
        assertSame(chats, a.aktuelleAnsicht)
    }

    @Test fun guardianLoestTomsEinladungEinUndSiehtDasKind() {
        ute()
        val tom = tom()
        val lea = tom.kindAnlegen("Lea").wert()
        val einladung = tom.guardianEinladen(listOf(lea.id)).wert()
        val a = starte(server.basisUrl)
        tippe(a, a.getString(R.string.tab_kinder))
        tippe(a, a.getString(R.string.code_einloesen))
        alle(a).filterIsInstance<EditText>().single().setText(Regeln.guardiancodeAnzeige(einladung.code))
        tippe(a, a.getString(R.string.pruefen))
        tippe(a, a.getString(R.string.annehmen))
        warte { texte(a).contains(a.getString(R.string.einloesung_erfolg)) }
        // A typed code brings no name: it comes once Tom's device has taken Ute's into Lea's groups.
        tom.kinderAktualisieren()
        tom.pflege.aufnahmenNachholen()
        warte { a.kern.kind(lea.id)?.name == "Lea" }
        tippe(a, a.getString(R.string.fertig))
        warte { !texte(a).contains(a.getString(R.string.einloesung_erfolg)) }
        tippe(a, a.getString(R.string.tab_kinder))
        warte { texte(a).contains("Lea") }
    }

    @Test fun kontaktUeberTomsKontaktcodeUndTrennung() {
        val ben = ute("Ben").single()
        koppele(ben)
        val tom = tom()
        val lea = tom.kindAnlegen("Lea").wert()
        val code = tom.kontaktcodeAusstellen(lea.id, "Vom Spielplatz").wert().code
        val a = starte(server.basisUrl)
        tippe(a, a.getString(R.string.tab_kinder))
        tippe(a, a.getString(R.string.kontaktcode_einloesen))
        alle(a).filterIsInstance<EditText>().single().setText(code)
        tippe(a, a.getString(R.string.pruefen))
        warte { texte(a).contains("Vom Spielplatz") }
        alle(a).filterIsInstance<CheckBox>().single { it.text == "Ben" }.isChecked = true
        tippe(a, a.getString(R.string.kontaktcode_verbinden))
        warte { !texte(a).contains("Vom Spielplatz") }
        zuKind(a, "Ben", R.string.kontakte)
        warte { texte(a).contains(a.getString(R.string.kontakt_kind, "Lea")) }
        // Tom's side lists the contact, with Ben's name from the pair's group.
        tom.kontakteAktualisieren(lea.id)
        tom.durchlauf()
        assertEquals("Ben", tom.kinderkontakte(lea.id).single { it.verbunden }.peerName)

        tippe(a, a.getString(R.string.kontakt_trennen))
        tippe(a, a.getString(R.string.kontakt_trennen))
        warte { texte(a).contains(a.getString(R.string.kontakte_keine_kinder)) }
        tom.durchlauf()
        val getrennt = tom.kinderkontakte(lea.id).single()
        assertTrue(!getrennt.verbunden && getrennt.separatedByName == "Ute")
    }

    @Test fun zurueckgezogenerGuardiancodeGiltNicht() {
        ute("Mia")
        val a = starte(server.basisUrl)
        tippe(a, a.getString(R.string.tab_kinder))
        tippe(a, a.getString(R.string.guardian_einladen))
        alle(a).filterIsInstance<CheckBox>().single { it.text == "Mia" }.isChecked = true
        tippe(a, a.getString(R.string.guardian_code_erzeugen))
        warte { texte(a).any { Regex("([A-Z0-9]{4}-){3}[A-Z0-9]{4}").matches(it) } }
        val code = texte(a).first { Regex("([A-Z0-9]{4}-){3}[A-Z0-9]{4}").matches(it) }
        tippe(a, a.getString(R.string.fertig))
        tippe(a, a.getString(R.string.offene_codes))
        tippe(a, a.getString(R.string.code_zurueckziehen))
        warte { texte(a).contains(a.getString(R.string.offene_codes_leer)) }
        assertTrue(tom().einladungPruefen(code) is Handlung.Abgelehnt)
    }

    // --- Geräte und Personen ---

    /** Ute auf diesem Gerät, mit gesichertem Wiederherstellungscode und den Kindern [namen]. */
    private fun ute(vararg namen: String): List<Child> = GuardKern.oeffne(app, server.basisUrl, Medienuebertragung::class.java).use { k ->
        k.kennungAnlegen("Ute")
        k.wiederherstellungscodeBestaetigen()
        namen.map { k.kindAnlegen(it).wert() }
    }

    /** Koppelt ein Gerät an Utes Kind, bevor die App startet. */
    private fun koppele(kind: Child) = GuardKern.oeffne(app, server.basisUrl, Medienuebertragung::class.java).use { k ->
        val code = k.kopplungscodeErzeugen(kind.id).wert().code
        Kindgeraet().loest(code)
        assertEquals(Handlung.Erledigt(true), k.kopplungPruefen(kind.id, code))
    }

    private fun tom() = GuardKern.oeffne(ZweitesGeraet(app), server.basisUrl, Medienuebertragung::class.java)
        .also { kerne += it; it.kennungAnlegen("Tom") }

    private fun starte(url: String): MainActivity {
        app.getSharedPreferences("garvadex", Context.MODE_PRIVATE).edit().putString("server", url).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { aktivitaeten += it }.get()
    }

    private fun <T> Handlung<T>.wert(): T = (this as Handlung.Erledigt).wert

    /** Das Gerät eines Kindes: eine eigene Kennung, die einen Kopplungscode einlöst. */
    private inner class Kindgeraet {
        private val schluessel = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        private val api = ApiClient(server.basisUrl, "", "", ByteArray(0))

        fun loest(code: String): ApiErgebnis<JSONObject> {
            val geraet = Hex.neueKennzeichnung()
            api.mitKennung(schluessel.kennung, geraet, schluessel.geheimerSchluessel)
            api.post("/identities", JSONObject().put("deviceId", geraet)
                .put("publicKey", Base64.encodeToString(schluessel.oeffentlicherSchluessel, Base64.NO_WRAP)))
            return api.post("/pairing-codes/redeem", JSONObject().put("code", code))
        }
    }

    // --- Bildschirm ---

    private fun alle(a: MainActivity) = alle(a.window.decorView)

    private fun texte(a: MainActivity) = texte(a.window.decorView)

    private fun tippe(a: MainActivity, beschriftung: String) = tippe(a.window.decorView, beschriftung)

    /** Öffnet das Kind aus der Kinderliste im [abschnitt]. */
    private fun zuKind(a: MainActivity, name: String, abschnitt: Int) {
        tippe(a, a.getString(R.string.tab_kinder))
        warte { texte(a).contains(name) }
        alle(a).first { it.isClickable && it !is TextView && texte(it).contains(name) }.performClick()
        tippe(a, a.getString(abschnitt))
    }

    /** Das Segment [wert] in der Karte der Regel [regel]. */
    private fun segment(a: MainActivity, regel: String, wert: String): View {
        warte { texte(a).contains(regel) }
        val karte = alle(a).filterIsInstance<ViewGroup>().filter { texte(it).contains(regel) && texte(it).contains(wert) }
            .minBy { alle(it).size }
        return alle(karte).first { it is TextView && it.text.toString() == wert && it.isClickable }
    }

    /** Der gezeigte Kopplungscode, ohne Trennstrich. */
    private fun kopplungscode(a: MainActivity): String {
        warte { texte(a).any { Regeln.kopplungscode(it) != null && '-' in it } }
        return texte(a).firstNotNullOf { t -> Regeln.kopplungscode(t)?.takeIf { '-' in t } }
    }
}
