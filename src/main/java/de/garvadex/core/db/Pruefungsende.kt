package de.garvadex.core.db

internal object Pruefungsende {

    private const val BETROFFEN =
        "child_id = ? AND chat_id = ? AND direction = 'Outgoing' AND state IN ('Waiting', 'Rejected')"

    /**
     * Beendet die offenen ausgehenden Medienprüfungen des Kindes in diesem
     * Chat und liefert, wie viele es waren.
     */
    fun beende(sql: Sql, kindId: String, chatId: String, operationId: String?): Int = sql.imBlock {
        // The ids are read before the UPDATE because afterwards their state is 'Ended' and
        // BETROFFEN no longer matches them.
        val messageIds = sql.texte(
            "SELECT message_id FROM media_review WHERE $BETROFFEN",
            kindId, chatId,
        )
        // No matching review means no writes and a result of 0.
        if (messageIds.isEmpty()) return@imBlock 0

        sql.ausfuehren(
            "UPDATE media_review SET state = 'Ended', ended_by_operation_id = ? WHERE $BETROFFEN",
            operationId, kindId, chatId,
        )

        // Nur die noch nicht eingereichten Entscheidungen verwerfen.
        for (messageId in messageIds) {
            // Decisions that already have a submission_id are kept. Only those not yet submitted
            // are dropped.
            sql.ausfuehren(
                "DELETE FROM media_decision_outbox WHERE message_id = ? AND child_id = ? AND submission_id IS NULL",
                messageId, kindId,
            )
        }
        // The count is of the reviews selected above, which the UPDATE in the same block has
        // ended.
        messageIds.size
    }

    /** Wie viele Medienprüfungen des Kindes die Operation beendet hat. */
    fun anzahl(sql: Sql, operationId: String, kindId: String): Int =
        sql.zahl(
            "SELECT COUNT(*) FROM media_review WHERE state = 'Ended' AND ended_by_operation_id = ? AND child_id = ?",
            operationId, kindId,
        ).toInt()
}
