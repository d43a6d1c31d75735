package de.garvadex.core.net

import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Zweck

/** Eine empfangene Meldung aus einer Gruppe. */
data class Empfang(
    val gruppe: String,
    val absenderKennung: String,
    val zweck: Zweck,
    val nutzlast: Nutzlast,
    val sequence: Long = 0L,
    val angenommenAt: Long = 0L,
    val standsRevision: Long? = null,
    /** Die Position innerhalb des Eingangs. */
    val itemIndex: Int = 0,
)
