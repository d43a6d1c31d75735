package de.garvadex.core.daten

/**
 * Eine neu eingetroffene Nachricht. Beim Vergleich zählt das Vorschaubild nur danach, ob es
 * vorhanden ist; der Hashwert hängt allein an der [messageId].
 */
data class NeueNachricht(
    val messageId: String,
    val absender: String,
    val art: MessageKind,
    val text: String,
    val sentAt: Long,
    val vorschaubild: ByteArray? = null,
) {
    /**
     * Array contents are ignored; only whether a preview exists is compared.
     */
    override fun equals(other: Any?): Boolean =
        other is NeueNachricht &&
            other.messageId == messageId &&
            other.absender == absender &&
            other.art == art &&
            other.text == text &&
            other.sentAt == sentAt &&
            (other.vorschaubild == null) == (vorschaubild == null)

    /**
     * Equal messages always share messageId, so hashing only it stays consistent.
     */
    override fun hashCode(): Int = messageId.hashCode()
}
