package de.garvadex.core.db

/** Die Neu-Markierungen (`is_new`) der Nachrichten und der Feed-Einträge. */
object Neuablage {
    /** Die Zahl der neuen Nachrichten je Chat; Chats ohne Neues fehlen. */
    fun jeChat(sql: Sql): Map<String, Int> =
        sql.abfrage("SELECT chat_id, COUNT(*) FROM message WHERE is_new = 1 GROUP BY chat_id")
            .associate { it[0] as String to (it[1] as Number).toInt() }

    /** Setzt die Nachrichten des Chats auf gesehen; `true`, wenn dabei eine neu war. */
    fun chatAngezeigt(sql: Sql, chatId: String): Boolean = gesehen(sql, "message", "chat_id = ?", chatId)

    /** Setzt alle Feed-Einträge auf gesehen; `true`, wenn dabei einer neu war. */
    fun feedAngezeigt(sql: Sql): Boolean = gesehen(sql, "feed_entry", "1 = 1")

    /** Die Zahl der neuen Feed-Einträge dieser Kinder. */
    fun feedZahl(sql: Sql, kinderIds: Collection<String>): Int {
        // An empty IN () would be invalid SQL.
        if (kinderIds.isEmpty()) return 0
        val ids = kinderIds.joinToString(",") { "?" }
        return sql.zahl("SELECT COUNT(*) FROM feed_entry WHERE is_new = 1 AND child_id IN ($ids)", *kinderIds.toTypedArray()).toInt()
    }

    private fun gesehen(sql: Sql, tabelle: String, wo: String, vararg args: Any?): Boolean = sql.imBlock {
        val neu = sql.zahl("SELECT COUNT(*) FROM $tabelle WHERE is_new = 1 AND $wo", *args) > 0
        if (neu) sql.ausfuehren("UPDATE $tabelle SET is_new = 0 WHERE is_new = 1 AND $wo", *args)
        neu
    }
}
