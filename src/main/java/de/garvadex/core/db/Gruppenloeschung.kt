package de.garvadex.core.db

import de.garvadex.core.Hex

/** Die Tabelle der geloeschten Gruppen. */
const val GELOESCHT_TABELLE: String =
    """
    CREATE TABLE IF NOT EXISTS deleted_group (
        group_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
"""

/**
 * Die Loeschung einer Gruppe: sie entfernt die Reste der Gruppe ([loesche]) und
 * vermerkt sie in [GELOESCHT_TABELLE], damit spaete Ausspielungen nur noch
 * quittiert werden ([wirkung]).
 */
object Gruppenloeschung {

    /** Was der Verarbeitungsweg mit einer Ausspielung tut. */
    enum class Wirkung {
        /** Normalweg: die Ausspielung wird verarbeitet. */
        Verarbeiten,

        /** Die Gruppe ist geloescht: die Ausspielung wird nur quittiert. */
        Quittieren,

        /** Welcome zu einer geloeschten Gruppe: der Vermerk wird aufgehoben und das Welcome verarbeitet. */
        AufhebenUndVerarbeiten,
    }

    /** Die Art des Geraets, auf dem geloescht wird. */
    enum class Geraet {
        Kind,

        /** Der Guard fuehrt zusaetzlich Review- und Beitrittszeilen. */
        Guard,
    }

    /** Die Wirkung einer Ausspielung der Art [art], je nachdem, ob ihre Gruppe geloescht ist. */
    fun wirkung(art: String, geloescht: Boolean): Wirkung = when {
        // This check comes first: a group without a deletion mark is always processed, whatever
        // the kind.
        !geloescht -> Wirkung.Verarbeiten
        // Only the exact, case-sensitive kind "Welcome" lifts the mark. Every other delivery to a
        // deleted group is only acknowledged.
        art == "Welcome" -> Wirkung.AufhebenUndVerarbeiten
        else -> Wirkung.Quittieren
    }

    /** Ob fuer diese Gruppe ein Loeschvermerk besteht. */
    fun istGeloescht(sql: Sql, gruppeId: String): Boolean =
        sql.texte("SELECT group_id FROM deleted_group WHERE group_id = ?", gruppeId).isNotEmpty()

    /** Nimmt den Loeschvermerk der Gruppe zurueck. */
    fun hebeAuf(sql: Sql, gruppeId: String): Unit =
        sql.ausfuehren("DELETE FROM deleted_group WHERE group_id = ?", gruppeId)

    /**
     * Die Medienkennungen dieses Kanals, deren Laden noch aussteht und die in keinem
     * anderen Kanal vorkommen.
     */
    fun zuQuittieren(sql: Sql, chatId: String, geraet: Geraet): List<String> {
        // These are media ids still referenced by another chat, and on the Guard by another chat's
        // review. They stay pending. A Loading id shared with a second chat is therefore not
        // returned.
        val bleiben = sql.texte(
            "SELECT media_id FROM message WHERE chat_id <> ? AND media_id IS NOT NULL",
            chatId,
        ).toSet() + when (geraet) {
            // Auf dem Guard zaehlen auch die Reviews anderer Kanaele.
            Geraet.Guard -> sql.texte(
                "SELECT media_id FROM media_review WHERE chat_id <> ?",
                chatId,
            ).toSet()
            // Das Kind fuehrt keine Reviews.
            Geraet.Kind -> emptySet()
        }
        // Only ids still loading count, each once. Empty ids are skipped.
        return sql.texte(
            "SELECT DISTINCT media_id FROM message" +
                " WHERE chat_id = ? AND media_id IS NOT NULL" +
                " AND media_id <> '' AND media_availability = 'Loading'",
            chatId,
        ).filterNot { it in bleiben }
    }

    /**
     * Entfernt die Gruppe und vermerkt sie als geloescht. Liefert die Medien-Hashes,
     * die nach der Loeschung nirgends mehr gebraucht werden.
     */
    fun loesche(sql: Sql, gruppeId: String, geraet: Geraet, jetzt: Long): Set<String> =
        sql.imBlock {
            // The mark is written in the same imBlock as the removal. INSERT OR REPLACE means a
            // repeated deletion only updates deleted_at.
            val dateien = entferne(sql, gruppeId, geraet)
            // Der Vermerk gilt fuer die Gruppe, nicht fuer den Kanal.
            sql.ausfuehren(
                "INSERT OR REPLACE INTO deleted_group (group_id, deleted_at) VALUES (?, ?)",
                gruppeId,
                jetzt,
            )
            dateien
        }

    /** Tabellen mit Zeilen zur Gruppe, auf jedem Geraet. */
    private val GRUPPENZEILEN = listOf(
        "chat_group_member",
        "group_history_event",
        "group_guardian",
        "group_sender",
        "pending_review_state",
    )

    /** Tabellen mit Zeilen zur Gruppe, die nur der Guard fuehrt. */
    private val GUARDZEILEN = listOf(
        "join_code",
        "group_join",
        "group_membership_change",
        "join_plan_vorbereitet",
        "member_removed_beleg",
        "group_detail_change",
        "appointment_request",
        "pending_admission",
        "prepared_admission",
        "guardian_display_name_notice",
    )

    /**
     * Entfernt das Gespraech, seine Nachrichten, die Zeilen der Gruppe und ihren
     * MLS-Zustand, ohne einen Loeschvermerk zu setzen. Liefert die Medien-Hashes,
     * die nirgends mehr gebraucht werden.
     */
    fun entferne(
        sql: Sql,
        gruppeId: String,
        geraet: Geraet,
        chatId: String = gruppeId,
    ): Set<String> = sql.imBlock {
        val guard = geraet == Geraet.Guard
        // Media is collected before the callback deletes the rows that reference it.
        mitMedien(sql, chatId, guard) {
            sql.ausfuehren("DELETE FROM message WHERE chat_id = ?", chatId)
            // Auch die Freigabe-Einreichung des Kanals, die unter "freigabe:"+chatId laeuft.
            sql.ausfuehren(
                "DELETE FROM outgoing_submission WHERE chat_id = ? OR chat_id = ?",
                chatId,
                "freigabe:$chatId",
            )
            // The receipt is matched by group or by chat, because chatId may differ from gruppeId
            // when the caller passes it.
            sql.ausfuehren(
                "DELETE FROM pending_receipt WHERE group_id = ? OR chat_id = ?",
                gruppeId,
                chatId,
            )
            // Das Gespraech.
            sql.ausfuehren("DELETE FROM chat_group WHERE id = ?", gruppeId)
            for (tabelle in GRUPPENZEILEN) {
                // Table names come only from the fixed lists above, and only the group id is
                // bound.
                sql.ausfuehren("DELETE FROM $tabelle WHERE group_id = ?", gruppeId)
            }
            if (guard) {
                for (tabelle in GUARDZEILEN) {
                    sql.ausfuehren("DELETE FROM $tabelle WHERE group_id = ?", gruppeId)
                }
            }
            // Outbox rows must go before media_review. The subquery finds them through this chat's
            // review rows, so the reverse order would leave them behind.
            if (guard) {
                sql.ausfuehren(
                    "DELETE FROM media_decision_outbox WHERE EXISTS (SELECT 1 FROM media_review r WHERE r.chat_id = ? " +
                        "AND r.message_id = media_decision_outbox.message_id " +
                        "AND r.child_id = media_decision_outbox.child_id)",
                    chatId,
                )
                sql.ausfuehren("DELETE FROM media_review WHERE chat_id = ?", chatId)
            }
            // Der MLS-Zustand.
            val bytes = Hex.zuBytes(gruppeId)
            // The MLS tables are keyed by the byte form of the hex group id, not by the text.
            sql.ausfuehren("DELETE FROM mls_group WHERE group_id = ?", bytes)
            sql.ausfuehren("DELETE FROM mls_epoch WHERE group_id = ?", bytes)
        }
    }

    /**
     * Fuehrt [entfernen] aus und raeumt danach die Downloads der Medien dieses Kanals,
     * die nicht mehr vorkommen. Liefert die Medien-Hashes des Kanals, die weder eine
     * Nachricht, ein Review noch ein offener Download mehr braucht.
     */
    internal fun mitMedien(
        sql: Sql,
        chatId: String,
        guard: Boolean,
        entfernen: () -> Unit,
    ): Set<String> {
        // Hashes and ids are read before entfernen runs, because afterwards the rows are gone.
        val dateien = sql.texte(
            "SELECT DISTINCT media_sha FROM message WHERE chat_id = ? AND media_sha IS NOT NULL",
            chatId,
        ).toMutableSet()
        if (guard) {
            dateien += sql.texte(
                "SELECT DISTINCT media_sha FROM media_review WHERE chat_id = ?",
                chatId,
            )
        }
        val ausDiesemKanal = sql.texte(
            "SELECT DISTINCT media_id FROM message WHERE chat_id = ? AND media_id IS NOT NULL",
            chatId,
        ).toMutableSet()
        if (guard) {
            ausDiesemKanal += sql.texte(
                "SELECT DISTINCT media_id FROM media_review WHERE chat_id = ?",
                chatId,
            )
        }
        entfernen()
        // Usage is read after removal, so only references from other chats remain.
        val weitergenutzt = sql.texte(
            "SELECT DISTINCT media_id FROM message WHERE media_id IS NOT NULL",
        ).toMutableSet().apply {
            if (guard) {
                this += sql.texte("SELECT DISTINCT media_id FROM media_review")
            }
        }
        // A download is deleted only if its media id no longer appears in any message or review.
        for (medienId in ausDiesemKanal - weitergenutzt) {
            sql.ausfuehren("DELETE FROM media_download WHERE media_id = ?", medienId)
        }
        val noetig = sql.texte(
            "SELECT DISTINCT media_sha FROM message WHERE media_sha IS NOT NULL",
        ).toMutableSet().apply {
            if (guard) {
                this += sql.texte("SELECT DISTINCT media_sha FROM media_review")
            }
            // Open downloads keep their hash. This is read after the download rows above were
            // deleted, so those no longer count.
            this += sql.texte("SELECT DISTINCT sha FROM media_download WHERE state = 'Open'")
        }
        // Example: if dateien is {a, b} and b is still in another chat, the result is {a}.
        return dateien - noetig
    }
}
