/*
 * Keeps at most one pending display-name change per group until the service accepts it, and
 * records sender names and history events alongside. vormerken merges each new change into any
 * open one, so the row keeps the name from before the first unaccepted change. Callers read rows
 * back as Namensauftrag, flag them as submitted, and remove them through angenommen, which also
 * writes the returned event. Updates and deletes match group id and operation id together, so a
 * stale order does not touch a row that a newer change has replaced.
 */
package de.garvadex.core.db

import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Namensmeldung

/**
 * group_id is the primary key, so each group has at most one row; submitted starts at 0.
 */
const val NAMENSMELDUNG_TABELLE = """
    CREATE TABLE IF NOT EXISTS guardian_display_name_notice (
        group_id TEXT PRIMARY KEY,
        target TEXT NOT NULL,
        operation_id TEXT NOT NULL,
        previous_display_name TEXT NOT NULL,
        display_name TEXT NOT NULL,
        submission_id TEXT NOT NULL,
        submitted INTEGER NOT NULL DEFAULT 0,
        created_at INTEGER NOT NULL
    )
"""

/**
 * Vorgemerkte Namenswechsel je Gruppe, bis der Dienst sie annimmt.
 */
object Namensmeldungen {
    /**
     * The order of these columns is the order of the indices that alsAuftrag reads.
     */
    private const val SPALTEN =
        "group_id, target, operation_id, previous_display_name, display_name, submission_id, " +
            "submitted, created_at"

    /** Merkt in einem Block vor. Kehrt der Name zum bisherigen zurück, wird die Meldung gelöscht. */
    fun vormerken(
        sql: Sql,
        ziele: List<Namensmeldung.Ziel>,
        vorher: String,
        neu: String,
        jetzt: Long,
        kennung: () -> String,
    ) = sql.imBlock {
        for (ziel in ziele) {
            // Reads any open change for the group inside the same block, before it is replaced.
            val offen = auftrag(sql, ziel.groupId)
            // An open change keeps its original base: open A→B followed by B→C gives the row A→C.
            val ab = offen?.previousDisplayName ?: vorher
            // Changing back to the base name, as in A→C followed by C→A, leaves nothing to report,
            // so the row is dropped.
            if (ab == neu) {
                sql.ausfuehren("DELETE FROM guardian_display_name_notice WHERE group_id = ?", ziel.groupId)
            } else {
                // The replace resets submitted to 0 and sets created_at to jetzt; kennung is
                // called twice, once for operation_id and once for submission_id.
                sql.ausfuehren(
                    "INSERT OR REPLACE INTO guardian_display_name_notice ($SPALTEN) " +
                        "VALUES (?, ?, ?, ?, ?, ?, 0, ?)",
                    ziel.groupId, ziel.target, kennung(), ab, neu, kennung(), jetzt,
                )
            }
        }
    }

    /**
     * Oldest first; group_id orders rows that share a timestamp.
     */
    fun auftraege(sql: Sql): List<Namensauftrag> =
        sql.abfrage("SELECT $SPALTEN FROM guardian_display_name_notice ORDER BY created_at, group_id")
            .map { it.alsAuftrag() }

    fun auftrag(sql: Sql, gruppeId: String): Namensauftrag? =
        sql.abfrage("SELECT $SPALTEN FROM guardian_display_name_notice WHERE group_id = ?", gruppeId)
            .firstOrNull()
            ?.alsAuftrag()

    fun offen(sql: Sql, gruppeId: String): Boolean =
        sql.zahl("SELECT COUNT(*) FROM guardian_display_name_notice WHERE group_id = ?", gruppeId) > 0

    /**
     * A row that vormerken replaced in the meantime has a new operation id, so it is left
     * unchanged.
     */
    fun merkeEingereicht(sql: Sql, auftrag: Namensauftrag, eingereicht: Boolean) {
        sql.ausfuehren(
            "UPDATE guardian_display_name_notice SET submitted = ? " +
                "WHERE group_id = ? AND operation_id = ?",
            if (eingereicht) 1L else 0L, auftrag.groupId, auftrag.operationId,
        )
    }

    /**
     * Matching operation_id keeps a newer change for the same group from being deleted.
     */
    fun erledige(sql: Sql, auftrag: Namensauftrag) {
        sql.ausfuehren(
            "DELETE FROM guardian_display_name_notice WHERE group_id = ? AND operation_id = ?",
            auftrag.groupId, auftrag.operationId,
        )
    }

    /** Der Dienst hat den Wechsel angenommen und das Ereignis zurückgemeldet. */
    fun angenommen(sql: Sql, auftrag: Namensauftrag, ereignis: GroupHistoryEvent?): Unit? =
        sql.imBlock {
            erledige(sql, auftrag)
            // The block yields null without an event and Unit after writing one.
            if (ereignis != null) ergaenzeEreignis(sql, ereignis) else null
        }

    /**
     * Übernimmt den Anzeigenamen eines Absenders und trägt das Ereignis nach, falls es eines gibt.
     */
    fun uebernimm(
        sql: Sql,
        gruppeId: String,
        identityId: String,
        displayName: String,
        ereignis: GroupHistoryEvent?,
    ): Unit? = sql.imBlock {
        merkeAbsender(sql, gruppeId, identityId, displayName)
        if (ereignis != null) ergaenzeEreignis(sql, ereignis) else null
    }

    /** Speichert den Anzeigenamen des Absenders in der Gruppe; leere Namen werden übergangen. */
    fun merkeAbsender(sql: Sql, gruppeId: String, identityId: String, displayName: String) {
        // Whitespace-only names count as empty, and a name already stored for the sender stays.
        val name = displayName.trim()
        if (name.isEmpty()) return
        sql.ausfuehren(
            "INSERT OR REPLACE INTO group_sender (group_id, identity_id, display_name) VALUES (?, ?, ?)",
            gruppeId, identityId, name,
        )
    }

    // Trägt das Ereignis in die Gruppenhistorie ein; ein schon vorhandenes bleibt unverändert.
    private fun ergaenzeEreignis(sql: Sql, ereignis: GroupHistoryEvent) {
        // With INSERT OR IGNORE, an event already stored stays as it is; member kind is stored by
        // its enum name, and order and item index are widened to Long.
        sql.ausfuehren(
            """
        INSERT OR IGNORE INTO group_history_event (
            id, group_id, kind, member_kind, member_id, display_name, occurred_at, order_nr,
            actor_identity_id, actor_display_name, operation_id, sequence, item_index, new_name
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """,
            ereignis.id, ereignis.groupId, ereignis.kind, ereignis.memberKind.name,
            ereignis.memberId, ereignis.displayName, ereignis.occurredAt,
            ereignis.order.toLong(), ereignis.actorIdentityId, ereignis.actorDisplayName,
            ereignis.operationId, ereignis.sequence, ereignis.itemIndex?.toLong(), ereignis.newName,
        )
    }

    /**
     * Casts by position in SPALTEN order; any nonzero submitted value means true.
     */
    private fun List<Any?>.alsAuftrag() = Namensauftrag(
        groupId = this[0] as String,
        target = this[1] as String,
        operationId = this[2] as String,
        previousDisplayName = this[3] as String,
        displayName = this[4] as String,
        submissionId = this[5] as String,
        eingereicht = (this[6] as Number).toLong() != 0L,
        createdAt = (this[7] as Number).toLong(),
    )
}
