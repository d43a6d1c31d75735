package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.protokoll.Nutzlast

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
