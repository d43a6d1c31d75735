/*
 * Round-trips a 15-byte secret through Wiederherstellungscode. The 29-character code decodes back
 * to the same bytes even in lower case, with spaces in place of dashes and a leading blank, while
 * a changed first character or a dropped last character decodes to null.
 */
package de.garvadex.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WiederherstellungscodeTest {
    @Test
    fun codeGibtDasGeheimnisZurueckUndVerwirftFremdes() {
        val geheimnis = ByteArray(15) { (it * 37 + 200).toByte() }
        val code = Wiederherstellungscode.ausGeheimnis(geheimnis)
        assertEquals(29, code.length)
        assertArrayEquals(geheimnis, Wiederherstellungscode.zuGeheimnis(" " + code.lowercase().replace("-", " ")))
        assertNull(Wiederherstellungscode.zuGeheimnis(code.replaceRange(0, 1, "0")))
        assertNull(Wiederherstellungscode.zuGeheimnis(code.dropLast(1)))
    }
}
