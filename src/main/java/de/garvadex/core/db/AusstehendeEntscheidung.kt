package de.garvadex.core.db

import de.garvadex.core.daten.ReviewState

/**
 * Eine lokale Freigabe-Entscheidung, die noch aussteht.
 */
data class AusstehendeEntscheidung(
    val messageId: String,
    val childAccountId: String,
    val decision: ReviewState,
    val decidedAt: Long,
    val submissionId: String?,
)
