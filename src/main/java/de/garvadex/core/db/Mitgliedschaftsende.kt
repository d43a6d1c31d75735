package de.garvadex.core.db

/**
 * Setzt die noch ausstehenden Nachrichten einer Gruppe, deren Mitgliedschaft
 * endet, auf nicht gesendet; abgelehnte Nachrichten bleiben unberührt.
 */
object Mitgliedschaftsende {
    fun nichtGesendet(sql: Sql, gruppeId: String) {
        // Reviews that are NULL need their own check, since `<>` against NULL is never true in
        // SQL.
        sql.ausfuehren(
            "UPDATE message SET state = 'NotSent' " +
                "WHERE chat_id = ? AND state = 'Pending' " +
                "AND (review IS NULL OR review <> 'Rejected')",
            gruppeId,
        )
    }
}
