package de.garvadex.core.db

/**
 * Das Verlassen des Nests und was dabei in der Datenbank geräumt wird.
 */
object Nestende {
    /** Quelle: ein eingegangener Hinweis. */
    const val HINWEIS = "Notice"

    /** Quelle: der Betreiber. */
    const val BETREIBER = "Operator"

    /** Art des Chat-Ereignisses, wenn wir das Nest verlassen haben. */
    const val SELBST = "SelfLeftNest"

    /**
     * Beendet die noch wartenden Peer-Reviews eines Chats.
     */
    fun peerWartetNichtMehr(sql: Sql, chatId: String) {
        // Only reviews still 'Waiting' change. Finished ones keep their state.
        sql.ausfuehren(
            "UPDATE message SET peer_review = 'Ended' WHERE chat_id = ? AND peer_review = 'Waiting'",
            chatId,
        )
    }

    /** Der gespeicherte Stand des Nest-Endes. */
    data class Stand(
        val occurredAt: Long,
        val source: String,
        val noticeOperationId: String?,
        val lastGuardianChatId: String?,
    )

    /**
     * The table holds at most the single row with id 1.
     */
    fun stand(sql: Sql): Stand? =
        sql.abfrage(
            "SELECT occurred_at, source, notice_operation_id, last_guardian_chat_id " +
                "FROM nest_ende WHERE id = 1",
        ).firstOrNull()?.let {
            Stand(
                occurredAt = (it[0] as Number).toLong(),
                source = it[1] as String,
                noticeOperationId = it[2] as String?,
                lastGuardianChatId = it[3] as String?,
            )
        }

    /** Eine Nachricht, deren wartender Anhang beim Nest-Ende verworfen wurde. */
    data class BeendeteDatei(val chatId: String, val messageId: String, val media: String?)

    /**
     * Vollzieht das Ende des Nests einmalig; ein späterer Aufruf ergänzt höchstens die Daten
     * eines Hinweises.
     *
     * Gibt die Nachrichten zurück, deren wartende Anhänge verworfen wurden.
     */
    fun vollziehe(
        sql: Sql,
        eigeneKennung: String,
        zeitpunkt: Long,
        quelle: String,
        hinweisOperationId: String? = null,
        letzterGuardianChat: String? = null,
    ): List<BeendeteDatei> = sql.imBlock {
        /**
         * Inside the block, this check is all that keeps the plain INSERT below from hitting an
         * existing row.
         */
        val bisher = stand(sql)
        if (bisher != null) {
            // Schon vollzogen: ein Hinweis darf seine Kennung nur einmal nachtragen.
            if (quelle == HINWEIS && bisher.noticeOperationId == null) {
                // This also sets last_guardian_chat_id, to null if none is given. occurred_at and
                // source stay as first stored.
                sql.ausfuehren(
                    "UPDATE nest_ende SET notice_operation_id = ?, last_guardian_chat_id = ? WHERE id = 1",
                    hinweisOperationId, letzterGuardianChat,
                )
                // Der Chat des Hinweises bekommt das Ereignis zum ursprünglichen Zeitpunkt.
                if (letzterGuardianChat != null) {
                    // INSERT OR IGNORE keeps an earlier event for this chat and its time.
                    sql.ausfuehren(
                        "INSERT OR IGNORE INTO chat_ereignis (chat_id, kind, occurred_at) " +
                            "VALUES (?, ?, ?)",
                        letzterGuardianChat, SELBST, bisher.occurredAt,
                    )
                }
            }
            // A repeated call returns no files, because their attachments were already dropped the
            // first time.
            return@imBlock emptyList()
        }
        sql.ausfuehren(
            "INSERT INTO nest_ende (id, occurred_at, source, notice_operation_id, last_guardian_chat_id) " +
                "VALUES (1, ?, ?, ?, ?)",
            zeitpunkt, quelle, hinweisOperationId, letzterGuardianChat,
        )

        // Alle noch bestehenden Kontakte und Gruppen, dazu der Chat des Hinweises.
        val kontakte = (sql.texte("SELECT chat_id FROM guardian_chat WHERE state = ?", "Active") +
            sql.texte("SELECT chat_id FROM kindkontakt WHERE state = 'Connected'") +
            sql.texte("SELECT id FROM chat_group WHERE access_state = ?", "Active") +
            listOfNotNull(letzterGuardianChat)).distinct()
        /**
         * The chats must be collected before the updates below change the Active and Connected
         * states they are filtered on.
         */
        for (chat in kontakte) {
            sql.ausfuehren(
                "INSERT OR IGNORE INTO chat_ereignis (chat_id, kind, occurred_at) VALUES (?, ?, ?)",
                chat, SELBST, zeitpunkt,
            )
        }

        // Kanäle schließen; die Historie der Chats bleibt.
        sql.ausfuehren(
            "UPDATE guardian_chat SET state = ?, ended_at = ? WHERE state = ?",
            "Ended", zeitpunkt, "Active",
        )
        /**
         * Contacts are marked 'NestLeft' so they can be told apart from other separations.
         */
        sql.ausfuehren(
            "UPDATE kindkontakt SET state = 'Separated', separated_at = ?, separation_kind = ? " +
                "WHERE state = 'Connected'",
            zeitpunkt, "NestLeft",
        )
        sql.ausfuehren(
            "UPDATE chat_group SET access_state = ? WHERE access_state = ?",
            "Ended", "Active",
        )

        // Eigene ausstehende Nachrichten werden nicht mehr gesendet.
        sql.ausfuehren(
            "UPDATE message SET state = 'NotSent' " +
                "WHERE sender_identity_id = ? AND state = 'Pending' AND (review IS NULL OR review <> 'Rejected')",
            eigeneKennung,
        )

        // Die wartenden Anhänge merken, bevor ihre Verweise gelöscht werden.
        val dateien = sql.abfrage(
            "SELECT chat_id, id, media FROM message WHERE sender_identity_id <> ? AND review = 'Waiting'",
            eigeneKennung,
        ).map {
            BeendeteDatei(it[0] as String, it[1] as String, it[2] as String?)
        }
        sql.ausfuehren(
            "UPDATE message SET review = 'Ended', media = NULL, media_id = NULL, media_sha = NULL, " +
                "media_availability = NULL WHERE sender_identity_id <> ? AND review = 'Waiting'",
            eigeneKennung,
        )
        /**
         * Downloads still loading cannot finish once media_download is cleared, so they count as
         * missing.
         */
        sql.ausfuehren(
            "UPDATE message SET media_availability = 'Missing' WHERE media_availability = 'Loading'",
        )
        sql.ausfuehren("DELETE FROM media_download")

        /**
         * Pending receipts and review states are dropped along with the channels.
         */
        sql.ausfuehren("DELETE FROM pending_receipt")
        sql.ausfuehren("DELETE FROM pending_review_state")
        dateien
    }

    /** Zeitpunkte, zu denen je Chat das Verlassen des Nests vermerkt wurde. */
    fun chatEreignisse(sql: Sql): Map<String, Long> =
        sql.abfrage("SELECT chat_id, occurred_at FROM chat_ereignis WHERE kind = ?", SELBST)
            .associate { (it[0] as String) to (it[1] as Number).toLong() }
}
