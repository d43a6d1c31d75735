/*
 * Checks the Nutzlasten codec. For each listed kind of payload, lies applied to the result of
 * kodiere gives back an equal payload, including text with quotes and a line break and a MediaRef
 * carrying byte arrays. Bytes that do not parse give null, and well-formed input with an unknown
 * type gives Unbekannt carrying that type name.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutzlastenTest {
    @Test
    fun jedeArtKommtGleichZurueck() {
        val medium = MediaRef("m1", ByteArray(32) { 1 }, ByteArray(7) { 2 }, ByteArray(32) { 3 }, 99L, "image/jpeg", null, 640, 480, byteArrayOf(9))
        val nutzlasten = listOf(
            Nutzlast.TextMessage("c", "m", "i", SenderRole.Guardian, 5L, "Grüße \"du\"\n"),
            Nutzlast.MediaMessage("c", "m", "i", SenderRole.Child, 5L, 4L, MessageKind.Image, medium),
            Nutzlast.ChatGroupInitialized(
                "op", "g", "Familie",
                listOf(Nutzlast.MitgliedAngabe(GroupMemberKind.Child, "k", "Kim")), emptyList(),
            ),
            Nutzlast.ChatGroupSnapshot("g", "Familie", emptyList(), 3L, listOf(Nutzlast.GruppenGuardianAngabe("i", "Ida"))),
            Nutzlast.MediaDecision("m", "c", ReviewDirection.Incoming, ReviewState.Rejected, 7L),
            Nutzlast.DeliveryReceipt("c", "m", 8L),
        )
        // Equality after decoding shows every field survives, including the escaped quote and line
        // break in the text.
        for (n in nutzlasten) assertEquals(n, Nutzlasten.lies(Nutzlasten.kodiere(n)))
    }

    @Test
    fun unlesbaresUndUnbekanntes() {
        // Input that does not parse yields null rather than an exception.
        assertNull(Nutzlasten.lies(byteArrayOf(0x7b, 0x22)))
        // An unknown type is kept as Unbekannt with its name rather than dropped.
        assertEquals(Nutzlast.Unbekannt("Neu"), Nutzlasten.lies("""{"type":"Neu"}""".toByteArray()))
    }
}
