package de.garvadex.core

import android.content.Context
import androidx.work.Worker
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.protokoll.Einladungen
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Was die Bildschirme nicht zeigen (siehe guard/KinderAnsichtenTest): die Aufnahme eines
 * eingeladenen Guardians in die Gruppen des Kindes und wie ein geänderter Stand bei ihm ankommt.
 */
@RunWith(RobolectricTestRunner::class)
class GuardKernKinderTest {
    private val server = Server.starte()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val offen = mutableListOf<GuardKern>()

    @After fun stop() {
        offen.forEach { it.close() }
        server.stop()
    }

    private fun kern(name: String, context: Context = app) =
        GuardKern.oeffne(context, server.basisUrl, Worker::class.java).also { offen += it; it.kennungAnlegen(name) }

    private fun zweiter() = kern("Tom", ZweitesGeraet(app))

    private fun <T> Handlung<T>.wert(): T = (this as Handlung.Erledigt).wert

    @Test fun regelaenderungKommtBeimEingeladenenGuardianAn() {
        val a = kern("Ute")
        val b = zweiter()
        val mia = a.kindAnlegen("Mia").wert()
        val einladung = a.guardianEinladen(listOf(mia.id)).wert()
        val geprueft = b.einladungPruefen(Einladungen.qrInhalt(einladung)).wert()
        assertEquals(Handlung.Erledigt(Unit), b.einladungAnnehmen(geprueft, einladung))
        assertEquals(listOf(mia.id), b.offeneEinloesung()!!.ergebnis!!.neueKinder)
        // A's device takes B's into Mia's groups; B then has A's name from the group's state.
        a.kinderAktualisieren()
        a.pflege.aufnahmenNachholen()
        b.durchlauf()
        assertTrue(b.sitzung!!.postfach.kenntGruppe(mia.supervisionGroupId))
        assertEquals("Ute", b.kind(mia.id)!!.guardianContacts.first { it.identityId == a.self().identityId }.displayName)
        assertEquals(Handlung.Erledigt(Unit), a.freigabestufeAendern(mia.id, Regelaenderung.mitlesen(false)))
        b.durchlauf()
        val beiB = b.kind(mia.id)!!
        assertEquals(listOf("ReadAlong" to "Ute"), beiB.ruleChanges.map { it.rule to it.changedByDisplayName })
        assertEquals(false to 1L, beiB.rules.readAlong to beiB.stateRevision)
        // A's code and change and B's redemption go to the feed both guardians share.
        a.durchlauf()
        assertEquals(setOf("CodeCreated", "CodeRedeemed", "ChildSettingChanged"), a.feed(10).zeilen.map { it.eintrag.eventKind }.toSet())
    }
}
