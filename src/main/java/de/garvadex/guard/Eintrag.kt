/*
 * Pairs an expiry time with its shown text row and button.
 */
package de.garvadex.guard

import android.widget.Button
import android.widget.TextView

internal class Eintrag(
    val expiresAt: Long,
    val zeile: TextView,
    val zurueckziehen: Button
)
