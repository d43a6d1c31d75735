package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.Hex
import de.garvadex.core.daten.LocalGroupDetailChange
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.protokoll.Nutzlast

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

/** Tabellen für offene Änderungen und Ernennungen. */
val STAND_TABELLEN: List<String> =
    listOf(
        """
        -- Umbenennen, Annehmen, Absetzen, Rolle abgeben, Ankuendigen
        -- (LocalGroupDetailChange): vor dem ersten Absenden, samt Anfrage
        -- einschliesslich Chiffrat. Verschwindet mit Quittung oder Abweisung.
        CREATE TABLE IF NOT EXISTS group_detail_change (
            operation_id TEXT PRIMARY KEY,
            group_id TEXT NOT NULL,
            kind TEXT NOT NULL,
            subject_identity_id TEXT,
            appointment_id TEXT,
            new_name TEXT,
            request TEXT NOT NULL,
            payload TEXT NOT NULL,
            state TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """,
        """
        -- Ein Ernennen, dessen Ausgang noch offen ist: die OperationId, vor der
        -- ersten Anfrage angelegt, damit eine Wiederholung dieselbe Ernennung
        -- trifft (E10/_Backend.md, API).
        CREATE TABLE IF NOT EXISTS appointment_request (
            operation_id TEXT PRIMARY KEY,
            group_id TEXT NOT NULL,
            appointee_identity_id TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """,
    )

/**
 * Both directions carry only identityId and displayName and keep the list order.
 */
fun List<Nutzlast.GruppenGuardianAngabe>.alsGruppenGuardians(): List<GroupGuardian> =
    map { GroupGuardian(identityId = it.identityId, displayName = it.displayName) }

fun List<GroupGuardian>.alsAngaben(): List<Nutzlast.GruppenGuardianAngabe> =
    map { Nutzlast.GruppenGuardianAngabe(identityId = it.identityId, displayName = it.displayName) }

/**
 * Übernimmt das Ereignis in den lokalen Gruppenstand. Welche Folge die
 * Änderung hat, entscheidet einzig [Gruppenstandsregel]. Liefert, ob etwas
 * übernommen wurde.
 */
fun Datenbank.uebernimmStand(
    gruppe: ChatGroup,
    ereignis: Nutzlast.GroupDetailsChanged,
    sequence: Long,
    itemIndex: Int,
    angenommenAt: Long,
    eigen: EigeneZugehoerigkeit,
): Boolean =
    imBlock {
        // The rule runs inside the same imBlock as the writes in wende, so all parts of the
        // Wirkung are applied in one block.
        val wirkung =
            Gruppenstandsregel.aenderung(gruppe, ereignis, sequence, itemIndex, angenommenAt, eigen.guardianKennung)
        wende(gruppe, wirkung)
    }

/**
 * Übernimmt Name, Guardians und Details-Revision in den lokalen Gruppenstand.
 * Ist die Gruppe lokal nicht vorhanden oder liefert die [Gruppenstandsregel]
 * keine Wirkung, bleibt der Stand wie er ist. Liefert, ob etwas übernommen
 * wurde.
 */
fun Datenbank.uebernimmStandAusDaten(
    gruppeId: String,
    name: String,
    guardians: List<GroupGuardian>?,
    detailsRevision: Long,
    eigen: EigeneZugehoerigkeit,
): Boolean =
    imBlock {
        // An unknown group ends the block with false, and nothing is written.
        val gruppe = chatGruppe(gruppeId) ?: return@imBlock false
        val wirkung = Gruppenstandsregel.ausDaten(gruppe, name, guardians, detailsRevision, eigen.guardianKennung)
            ?: return@imBlock false
        wende(gruppe, wirkung)
    }

/**
 * Wendet die von der [Gruppenstandsregel] gelieferte [Gruppenstandsregel.Wirkung]
 * an: Ereignis ergänzen, Detailstand fortschreiben, eigene Rolle, Zugang
 * schliessen. Liefert, ob etwas übernommen wurde.
 */
private fun Datenbank.wende(
    gruppe: ChatGroup,
    wirkung: Gruppenstandsregel.Wirkung,
): Boolean {
    // Stays false only when the Wirkung carries nothing to apply and the event was not added.
    var uebernommen = false
    // ergaenzeGruppenEreignis stands left of the ||, so it runs even when something was already
    // applied.
    wirkung.ereignis?.let { uebernommen = ergaenzeGruppenEreignis(it) || uebernommen }
    wirkung.stand?.let {
        setzeGruppenStand(gruppe.id, it.name, it.groupGuardians, it.detailsRevision)
        // Counts as applied whenever the Wirkung carries a stand, whether or not the stored values
        // change.
        uebernommen = true
    }
    wirkung.rolle?.let {
        // Nur beim Ende der Rolle gilt die Sichtgrenze der Wirkung, sonst bleibt die der Gruppe.
        val sichtgrenze = if (it) gruppe.roleVisibleUntilSequence else wirkung.sichtgrenze ?: gruppe.roleVisibleUntilSequence
        // When the role is set to false and the Wirkung has no sichtgrenze, the group's current
        // value is kept.
        setzeGruppenRolle(gruppe.id, it, sichtgrenze)
        uebernommen = true
    }
    if (wirkung.zugangEndet) {
        aendere(
            "chat_group",
            ContentValues().apply {
                put("access_state", "Ended")
                // This is null when the Wirkung has no event, and ended_event_id is then written
                // as NULL.
                put("ended_event_id", wirkung.ereignis?.id)
            },
            "id = ?",
            gruppe.id,
        )
        uebernommen = true
    }
    return uebernommen
}
