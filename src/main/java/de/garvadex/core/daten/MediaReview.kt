package de.garvadex.core.daten

/** Eine Zeile der Medienvorsicht-Ansicht. */
data class MediaReview(
    val messageId: String,
    val childAccountId: String,
    val chatId: String,
    val chatKind: ChatKind,
    val direction: ReviewDirection,
    val state: ReviewState,
    /** Seit wann die Nachricht auf die Entscheidung wartet. */
    val waitingSince: Long,
    val decidedByIdentityId: String?,
    val decidedByDisplayName: String?,
    val decidedAt: Long?,
    /** Wie oft entschieden wurde. */
    val decisionCount: Int,
    val senderIdentityId: String,
    val kind: MessageKind,
    val media: MediaRef,
    val mediaAvailability: MediaAvailability,
    val createdAt: Long,
    /** Der Vorgang, der die Prüfung beendet hat, falls es einen gibt. */
    val endedByOperationId: String? = null,
)
