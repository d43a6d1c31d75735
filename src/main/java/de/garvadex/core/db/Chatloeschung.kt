package de.garvadex.core.db

/** Die endgültig entfernten Gespräche mit dem Zeitpunkt ihrer Löschung. */
const val GELOESCHTER_CHAT_TABELLE = """
    CREATE TABLE IF NOT EXISTS deleted_chat (
        chat_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
"""

/**
 * Endgültiges Entfernen von Gesprächen. Jedes entfernte Gespräch wird in `deleted_chat`
 * vermerkt.
 */
object Chatloeschung {

    /** Prüft, ob ein Gespräch endgültig entfernt wurde. */
    fun istGeloescht(sql: Sql, chatId: String): Boolean {
        // chat_id is the primary key of deleted_chat, so this finds at most one row.
        return sql.texte("SELECT chat_id FROM deleted_chat WHERE chat_id = ?", chatId).isNotEmpty()
    }

    /** Liest alle endgültig entfernten Gespräche auf einmal. */
    fun geloeschte(sql: Sql): Set<String> {
        return sql.texte("SELECT chat_id FROM deleted_chat").toSet()
    }

    /**
     * Entfernt ein Kind-Gespräch endgültig, samt seiner Gruppe, und vermerkt Chat und Gruppe
     * als gelöscht.
     */
    fun loescheKinderchat(sql: Sql, chatId: String, gruppeId: String, jetzt: Long): Set<String> =
        sql.imBlock {
            val dateien = Gruppenloeschung.entferne(sql, gruppeId, Gruppenloeschung.Geraet.Kind, chatId)
            sql.ausfuehren("DELETE FROM kindkontakt WHERE chat_id = ?", chatId)
            sql.ausfuehren("DELETE FROM kontaktgespraech WHERE group_id = ?", gruppeId)
            sql.ausfuehren("DELETE FROM pending_review_state WHERE chat_id = ?", chatId)
            // INSERT OR REPLACE lets a repeated deletion overwrite deleted_at instead of failing
            // on the primary key.
            vermerke(sql, chatId, jetzt)
            sql.ausfuehren(
                "INSERT OR REPLACE INTO deleted_group (group_id, deleted_at) VALUES (?, ?)",
                gruppeId,
                jetzt,
            )
            // The media hashes reported when the group was removed are returned to the caller.
            dateien
        }

    /** Entfernt einen Guardian-Einzelchat endgültig und vermerkt ihn als gelöscht. */
    fun loescheGuardianchat(sql: Sql, chatId: String, jetzt: Long): Set<String> = sql.imBlock {
        val dateien = Gruppenloeschung.mitMedien(sql, chatId, false) {
            sql.ausfuehren("DELETE FROM message WHERE chat_id = ?", chatId)
            // Submissions are also kept under the key "freigabe:" plus the chat id, so both keys
            // are removed.
            sql.ausfuehren(
                "DELETE FROM outgoing_submission WHERE chat_id = ? OR chat_id = ?",
                chatId,
                "freigabe:$chatId",
            )
            sql.ausfuehren("DELETE FROM pending_receipt WHERE chat_id = ?", chatId)
            sql.ausfuehren("DELETE FROM guardian_chat WHERE chat_id = ?", chatId)
        }
        // The marker is written only after the removals inside mitMedien, within the same block.
        vermerke(sql, chatId, jetzt)
        dateien
    }

    private fun vermerke(sql: Sql, chatId: String, jetzt: Long) {
        sql.ausfuehren(
            "INSERT OR REPLACE INTO deleted_chat (chat_id, deleted_at) VALUES (?, ?)",
            chatId,
            jetzt,
        )
    }
}
