package de.garvadex.core.db

/** Ein gespeicherter Auftrag, den Anzeigenamen eines Gruppenmitglieds zu ändern. */
data class Namensauftrag(
    val groupId: String,
    val target: String,
    val operationId: String,
    val previousDisplayName: String,
    val displayName: String,
    val submissionId: String,
    val eingereicht: Boolean,
    val createdAt: Long,
)
