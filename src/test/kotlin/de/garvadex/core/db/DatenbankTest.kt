/*
 * Checks Datenbank opened through Datenbank.oeffne with GuardSchema.SQL, using the same file name
 * and key each time, so a second open reads what the first wrote and closed. One test covers
 * messages and the new-markers that Neuablage counts per chat. The other covers a chat group's
 * ended flag as uebernimmAustritt and uebernimmBeitritt apply leaves and joins for one's own
 * identity.
 */
package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.protokoll.Nutzlast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatenbankTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Same name, key and schema on every call; a different key or name would not reopen the data
     * written before.
     */
    private fun oeffne() = Datenbank.oeffne(context, "guard.db", ByteArray(32) { 7 }, GuardSchema.SQL)

    private fun nachricht(chatId: String, id: String, neu: Boolean) = Message(
        id = id, chatId = chatId, chatKind = ChatKind.Group, senderIdentityId = "a".repeat(32),
        senderRole = SenderRole.Guardian, sentAt = 1_000L, text = "Hallo $id",
        state = MessageState.Delivered, deliveredAt = 2_000L, isNew = neu,
    )

    @Test
    fun nachrichtUndNeuMarkenBleibenUeberDasWiederoeffnen() {
        oeffne().use { db ->
            db.setzeNachricht(nachricht("c1", "m1", neu = true))
            db.setzeNachricht(nachricht("c1", "m2", neu = true))
            // m3 sits in c2 and is not new, so it adds to none of the counts below.
            db.setzeNachricht(nachricht("c2", "m3", neu = false))
        }
        oeffne().use { db ->
            assertEquals(listOf("Hallo m1", "Hallo m2"), db.nachrichten("c1").map { it.text })
            assertEquals(2_000L, db.nachricht("c1", "m2")?.deliveredAt)
            val sql = db.alsSql()
            // Only c1's two new messages are counted; c2 does not appear because it has none.
            assertEquals(mapOf("c1" to 2), Neuablage.jeChat(sql))
            // chatAngezeigt returns true when it clears markers and false on the second call, when
            // none are left; after that jeChat is empty.
            assertTrue(Neuablage.chatAngezeigt(sql, "c1"))
            assertFalse(Neuablage.chatAngezeigt(sql, "c1"))
            assertEquals(emptyMap<String, Int>(), Neuablage.jeChat(sql))
            assertEquals(0, Neuablage.feedZahl(sql, emptyList()))
        }
    }

    @Test
    fun nurEinEigenerBeitrittOeffnetEineBeendeteGruppeWieder() {
        val ich = "a".repeat(32)
        val eigen = EigeneZugehoerigkeit(ich, emptySet())
        // Applies a GroupMembersJoined for one guardian joining g1, fed the group's current row
        // and the own-identity membership eigen.
        fun beitritt(db: Datenbank, op: String, wer: String) = db.uebernimmBeitritt(db.chatGruppe("g1")!!,
            Nutzlast.GroupMembersJoined(op, "g1", listOf(Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, wer, "X")), 3_000L),
            2, 0, 3_000L, eigen)
        oeffne().use { db ->
            db.ergaenze("chat_group", ContentValues().apply {
                put("id", "g1"); put("status", "Open"); put("is_own_member", 1); put("is_own_group_guardian", 0)
                put("created_at", 1_000L)
            })
            // Leaving with one's own identity ends the group.
            db.uebernimmAustritt(db.chatGruppe("g1")!!, "op1", GroupMemberKind.Guardian, ich, "Ute", null, null,
                1, 0, 2_000L, eigen)
            // A join by another identity leaves the group ended; only the join naming ich reopens
            // it.
            beitritt(db, "op2", "c".repeat(32))
            assertTrue(db.chatGruppe("g1")!!.beendet)
            beitritt(db, "op3", ich)
            assertFalse(db.chatGruppe("g1")!!.beendet)
        }
    }
}
