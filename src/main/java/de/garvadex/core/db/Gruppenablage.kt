package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.OffeneErnennung
import org.json.JSONObject

/** Die Gruppe samt Mitgliedern und Gruppen-Guardians; `null`, wenn sie lokal fehlt. */
fun Datenbank.chatGruppe(id: String): ChatGroup? {
    val mitglieder = lies(
        "SELECT member_kind, member_id, display_name, joined_at, state, ended_at, ended_event_id " +
            "FROM chat_group_member WHERE group_id = ? ORDER BY joined_at, rowid",
        id,
    ) {
        GroupMember(GroupMemberKind.valueOf(it.getString(0)), it.getString(1), it.getString(2), it.getLong(3),
            it.getString(4), if (it.isNull(5)) null else it.getLong(5), it.getString(6))
    }
    val guardians = lies(
        "SELECT identity_id, display_name FROM group_guardian WHERE group_id = ? ORDER BY order_nr",
        id,
    ) { GroupGuardian(it.getString(0), it.getString(1)) }
    return liesEines(
        "SELECT name, status, is_own_member, is_own_group_guardian, own_child_ids, creator_identity_id, " +
            "created_at, access_state, ended_event_id, details_revision, role_visible_until_sequence, " +
            "server_details_revision, open_appointment FROM chat_group WHERE id = ?",
        id,
    ) {
        ChatGroup(
            id = id,
            name = it.getString(0),
            status = it.getString(1),
            members = mitglieder,
            isOwnMember = it.getInt(2) != 0,
            isOwnGroupGuardian = it.getInt(3) != 0,
            ownChildIds = it.getString(4).split(',').filter { k -> k.isNotBlank() },
            creatorIdentityId = it.getString(5),
            createdAt = it.getLong(6),
            accessState = it.getString(7),
            endedEventId = it.getString(8),
            groupGuardians = guardians,
            detailsRevision = it.getLong(9),
            roleVisibleUntilSequence = if (it.isNull(10)) null else it.getLong(10),
            serverDetailsRevision = it.getLong(11),
            openAppointment = it.getString(12)?.let { j -> JSONObject(j) }?.let { j ->
                OffeneErnennung(j.getString("appointmentId"), j.getString("appointedByIdentityId"), j.getLong("createdAt"))
            },
        )
    }
}

/** Legt ein Gruppenereignis an; `true`, wenn es neu war. */
fun Datenbank.ergaenzeGruppenEreignis(ereignis: GroupHistoryEvent): Boolean =
    ergaenze("group_history_event", ContentValues().apply {
        put("id", ereignis.id)
        put("group_id", ereignis.groupId)
        put("kind", ereignis.kind)
        put("member_kind", ereignis.memberKind.name)
        put("member_id", ereignis.memberId)
        put("display_name", ereignis.displayName)
        put("occurred_at", ereignis.occurredAt)
        put("order_nr", ereignis.order)
        put("actor_identity_id", ereignis.actorIdentityId)
        put("actor_display_name", ereignis.actorDisplayName)
        put("operation_id", ereignis.operationId)
        put("sequence", ereignis.sequence)
        put("item_index", ereignis.itemIndex)
        put("new_name", ereignis.newName)
    })

/** Schreibt Name, Detail-Revision und die Gruppen-Guardians (als Ganzes ersetzt). */
fun Datenbank.setzeGruppenStand(id: String, name: String, guardians: List<GroupGuardian>, revision: Long) {
    aendere("chat_group", ContentValues().apply {
        put("name", name)
        put("details_revision", revision)
    }, "id = ?", id)
    entferne("group_guardian", "group_id = ?", id)
    guardians.forEachIndexed { nr, g ->
        schreibe("group_guardian", ContentValues().apply {
            put("group_id", id)
            put("identity_id", g.identityId)
            put("display_name", g.displayName)
            put("details_revision", revision)
            put("order_nr", nr)
        })
    }
}

/** Setzt die eigene Gruppen-Guardian-Rolle und die Sichtgrenze. */
fun Datenbank.setzeGruppenRolle(id: String, rolle: Boolean, sichtgrenze: Long?) {
    aendere("chat_group", ContentValues().apply {
        put("is_own_group_guardian", if (rolle) 1 else 0)
        put("role_visible_until_sequence", sichtgrenze)
    }, "id = ?", id)
}

/** Schreibt ein Mitglied der Gruppe; ein vorhandenes wird ersetzt. */
fun Datenbank.schreibeMitglied(gruppeId: String, mitglied: GroupMember) {
    schreibe("chat_group_member", ContentValues().apply {
        put("group_id", gruppeId)
        put("member_kind", mitglied.memberKind.name)
        put("member_id", mitglied.memberId)
        put("display_name", mitglied.displayName)
        put("joined_at", mitglied.joinedAt)
        put("state", mitglied.state)
        put("ended_at", mitglied.endedAt)
        put("ended_event_id", mitglied.endedEventId)
    })
}
