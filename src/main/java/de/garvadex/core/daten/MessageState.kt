package de.garvadex.core.daten

/**
 * Zustellstand einer Nachricht.
 */
enum class MessageState {
    /**
     * Declaration order sets each ordinal; reordering changes ordinal and compareTo results.
     */
    Pending,
    Sent,
    Delivered,
    NotSent,
}
