/*
 * Drives two MlsSitzung instances, each with its own identity from garvadexKennungAusGeheimnis and
 * its own database through MlsSpeicherDb, through the life of one group. A creates the group and
 * adds B with one of B's fresh key packages. B joins from the Welcome, messages travel both ways
 * with the right sender, and a tampered ciphertext raises MlsFehler. After A removes B, B can no
 * longer read A's messages.
 */
package de.garvadex.core.mls

import de.garvadex.core.GarvadexCore
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.MlsSpeicherDb
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MlsSitzungTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun sitzung(name: String): Pair<String, MlsSitzung> {
        val k = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        // Each session has its own database file by name, so the two do not share stored MLS
        // state.
        val db = Datenbank.oeffne(context, "$name.db", ByteArray(32), GuardSchema.SQL)
        return k.kennung to MlsSitzung.neu(k.kennung, k.geheimerSchluessel, k.oeffentlicherSchluessel, MlsSpeicherDb(db))
    }

    /**
     * The cast makes any result other than an application message fail the test.
     */
    private fun MlsSitzung.liest(gruppe: ByteArray, chiffrat: ByteArray) =
        verarbeiten(gruppe, chiffrat) as Empfangen.Anwendungsnachricht

    @Test
    fun gruppeMitAufnahmeNachrichtenUndEntfernen() {
        assertTrue(GarvadexCore.mlsSelfTest())
        val (a, sa) = sitzung("a")
        val (b, sb) = sitzung("b")
        val gruppe = ByteArray(16) { 4 }
        sa.gruppeAnlegen(gruppe)
        val aufnahme = sa.mitgliedAufnehmen(gruppe, sb.keypackagesErzeugen(1u).single())
        // Joining from the Welcome returns the group id, and B then counts two members.
        assertArrayEquals(gruppe, sb.gruppeBeitreten(aufnahme.welcome))
        assertEquals(2u, sb.mitgliederzahl(gruppe))

        val vonA = sb.liest(gruppe, sa.verschluesseln(gruppe, "Hallo B".toByteArray()))
        assertEquals(a, vonA.absenderKennung)
        assertEquals("Hallo B", String(vonA.inhalt))
        assertEquals(b, sa.liest(gruppe, sb.verschluesseln(gruppe, "Hallo A".toByteArray())).absenderKennung)

        // Changing the last byte of a ciphertext must make processing throw MlsFehler rather than
        // hand back altered content.
        val verfaelscht = sa.verschluesseln(gruppe, "echt".toByteArray()).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertTrue(runCatching { sb.verarbeiten(gruppe, verfaelscht) }.exceptionOrNull() is MlsFehler)

        // A prepares the removal and takes the prepared state over itself; B then processes the
        // commit, and A's count drops to 1.
        val entfernen = sa.entfernenVorbereiten(gruppe, listOf(b))
        sa.aufnahmeUebernehmen(entfernen.zustand)
        sb.verarbeiten(gruppe, entfernen.commit)
        assertEquals(1u, sa.mitgliederzahl(gruppe))
        // B's session can no longer read what A encrypts after the removal.
        assertFalse(runCatching { sb.liest(gruppe, sa.verschluesseln(gruppe, "geheim".toByteArray())) }.isSuccess)
    }
}
