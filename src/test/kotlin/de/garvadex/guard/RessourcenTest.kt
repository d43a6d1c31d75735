/*
 * Checks that a string resource formats its argument and that the plural text for one differs from
 * the one for three.
 */
package de.garvadex.guard

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RessourcenTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun textMitArgumentenUndMehrzahl() {
        assertEquals("Noch 12 Zeichen", context.getString(R.string.zeichen_uebrig, 12))
        val eine = context.resources.getQuantityString(R.plurals.feed_nicht_mehr_gesendet, 1, 1)
        val drei = context.resources.getQuantityString(R.plurals.feed_nicht_mehr_gesendet, 3, 3)
        // Only the difference and the number in the three-form are checked, not the wording.
        assert(eine != drei && drei.contains("3")) { "$eine / $drei" }
    }
}
