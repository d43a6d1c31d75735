package de.garvadex.core.daten

/**
 * Eine Nachricht in einem Chat, samt Zustellstand und optionalem Medienbezug.
 */
data class Message(
    val id: String,
    val chatId: String,
    val chatKind: ChatKind,
    val senderIdentityId: String,
    val senderRole: SenderRole,
    val sentAt: Long,
    val text: String,
    val state: MessageState,
    val deliveredAt: Long?,
    val acceptedSequence: Long? = null,
    val kind: MessageKind = MessageKind.Text,
    val media: MediaRef? = null,
    val mediaAvailability: MediaAvailability? = null,
    /** Ohne Angabe gleich [sentAt]. */
    val createdAt: Long = sentAt,
    val review: ReviewState? = null,
    val peerReview: ReviewState? = null,
    val originDeviceId: String? = null,
    val isNew: Boolean = false,
) {
    /** Jede Nachricht, die kein reiner Text ist. */
    val istMedien: Boolean get() = kind != MessageKind.Text

    /** Einzelchat-Nachrichten zeigen ihren Zustellstand. */
    val zeigtZustellstand: Boolean get() = chatKind == ChatKind.Direct
}
