package de.garvadex.core.db

/**
 * Beendet den Wartezustand eines Chats: ausstehende Nachrichten, deren
 * Prüfung noch wartet, gelten als nicht gesendet, statt für immer
 * `Pending` stehen zu bleiben.
 */
object Trennungsende {
    /** Setzt ausstehende Nachrichten des Chats mit wartender Prüfung auf `NotSent`. */
    fun nichtGesendet(
        sql: Sql,
        chatId: String,
    ) {
        // Only rows that are both Pending and still Waiting change, so a second call finds nothing
        // left to update.
        sql.ausfuehren(
            """
            UPDATE message SET state = 'NotSent'
            WHERE chat_id = ? AND state = 'Pending' AND review = 'Waiting'
            """,
            chatId,
        )
    }
}
