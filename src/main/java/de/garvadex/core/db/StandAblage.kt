package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.Hex
import de.garvadex.core.daten.LocalGroupDetailChange

/**
 * Worauf eine Änderung oder Ernennung wartet, dauerhaft abgelegt, damit sie
 * über Neustarts wiederholbar bleibt.
 */
class StandAblage(
    private val db: Datenbank,
) {
    /** Alles, worauf noch eine Antwort steht (älteste zuerst). */
    fun aenderungen(): List<LocalGroupDetailChange> =
        db.lies(
            """
            SELECT operation_id, group_id, kind, subject_identity_id, appointment_id, new_name, request, state, created_at, payload
            FROM group_detail_change ORDER BY created_at, operation_id
            """,
        ) {
            // The indices follow the SELECT column order, not the insert order, so payload is read
            // last at 9. Columns 3 to 5 may be NULL.
            LocalGroupDetailChange(
                operationId = it.getString(0),
                groupId = it.getString(1),
                kind = it.getString(2),
                subjectIdentityId = if (it.isNull(3)) null else it.getString(3),
                appointmentId = if (it.isNull(4)) null else it.getString(4),
                newName = if (!it.isNull(5)) it.getString(5) else null,
                request = it.getString(6),
                state = it.getString(7),
                createdAt = it.getLong(8),
                payload = it.getString(9),
            )
        }

    /**
     * Reads every stored change and filters in memory. Returns null when no change has this id.
     */
    fun aenderung(operationId: String): LocalGroupDetailChange? =
        aenderungen().firstOrNull { it.operationId == operationId }

    /** Die Änderung, die noch für diese Gruppe offen ist. */
    fun aenderungFuer(gruppeId: String): LocalGroupDetailChange? =
        aenderungen().firstOrNull { it.groupId == gruppeId }

    /**
     * subjectIdentityId, appointmentId and newName may be null. All other columns are NOT NULL in
     * the table.
     */
    fun setzeAenderung(a: LocalGroupDetailChange) {
        db.schreibe(
            "group_detail_change",
            ContentValues().apply {
                put("operation_id", a.operationId)
                put("group_id", a.groupId)
                put("kind", a.kind)
                put("subject_identity_id", a.subjectIdentityId)
                put("appointment_id", a.appointmentId)
                put("new_name", a.newName)
                put("request", a.request)
                put("payload", a.payload)
                put("state", a.state)
                put("created_at", a.createdAt)
            },
        )
    }

    fun verwirfAenderung(operationId: String) {
        db.entferne("group_detail_change", "operation_id = ?", operationId)
    }

    /**
     * Die OperationId, die für diese Ernennung eigen ist. Ist noch keine
     * abgelegt, wird eine neue angelegt, damit eine Wiederholung - auch nach
     * Neustart - dieselbe Ernennung trifft.
     */
    fun ernennungsvorgang(
        gruppeId: String,
        ernannter: String,
    ): String {
        val vorhanden =
            db.liesEines(
                "SELECT operation_id FROM appointment_request WHERE group_id = ? AND appointee_identity_id = ?",
                gruppeId,
                ernannter,
            ) { it.getString(0) }
        // An existing id is reused, so a retried appointment carries the same OperationId.
        if (vorhanden != null) return vorhanden
        // The new id is written before it is returned, so after a restart following the first
        // request it is still found.
        val operationId = Hex.neueKennzeichnung()
        db.schreibe(
            "appointment_request",
            ContentValues().apply {
                put("operation_id", operationId)
                put("group_id", gruppeId)
                put("appointee_identity_id", ernannter)
                put("created_at", System.currentTimeMillis())
            },
        )
        return operationId
    }

    /**
     * After removal, the next ernennungsvorgang call for the same group and appointee creates a
     * new id.
     */
    fun verwirfErnennungsvorgang(operationId: String) {
        db.entferne("appointment_request", "operation_id = ?", operationId)
    }
}
