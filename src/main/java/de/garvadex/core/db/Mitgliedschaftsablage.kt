package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.protokoll.Nutzlast

/**
 * Übernimmt einen Beitritt: jedes genannte Mitglied wird als aktiv geschrieben und
 * erhält ein Ereignis `MemberJoined`. Liefert `true`, wenn dabei mindestens ein
 * Ereignis neu angelegt wurde.
 */
fun Datenbank.uebernimmBeitritt(
    gruppe: ChatGroup, ereignis: Nutzlast.GroupMembersJoined, sequence: Long, itemIndex: Int,
    angenommenAt: Long, eigen: EigeneZugehoerigkeit,
): Boolean = imBlock {
    var neuesEreignis = false
    ereignis.members.forEachIndexed { index, mitglied ->
        val frueher = gruppe.members.find {
            it.memberKind == mitglied.memberKind && it.memberId == mitglied.memberId
        }
        // A blank name in the join keeps the earlier stored name, or stays empty for a member not
        // yet known.
        val anzeige = if (mitglied.displayName.isNotBlank()) mitglied.displayName
        else frueher?.displayName.orEmpty()
        // A join time of zero or below falls back to the time the join was taken over.
        schreibeMitglied(gruppe.id, GroupMember(
            memberKind = mitglied.memberKind,
            memberId = mitglied.memberId,
            displayName = anzeige,
            joinedAt = ereignis.joinedAt.takeIf { it > 0 } ?: angenommenAt,
            state = "Active",
        ))
        // The id joins operation, kind and member, e.g. "op7:Child:k2", so the same operation
        // always gives the same id per member.
        val id = "${ereignis.operationId}:${mitglied.memberKind.name}:${mitglied.memberId}"
        val eintrag = ergaenzeGruppenEreignis(GroupHistoryEvent(
            id = id,
            groupId = gruppe.id,
            kind = "MemberJoined",
            memberKind = mitglied.memberKind,
            memberId = mitglied.memberId,
            displayName = anzeige,
            occurredAt = angenommenAt,
            order = index,
            operationId = ereignis.operationId,
            sequence = sequence,
            itemIndex = itemIndex,
        ))
        if (eintrag) neuesEreignis = true
        // A join taken in before its names were announced gets them with the announcement.
        else if (anzeige.isNotBlank())
            aendere("group_history_event", ContentValues().apply { put("display_name", anzeige) }, "id = ? AND display_name = ''", id)
    }
    // Der eigene Vormund ist unter den Beigetretenen.
    val ichBeigetreten = eigen.guardianKennung != null && ereignis.members.any {
        it.memberKind == GroupMemberKind.Guardian && it.memberId == eigen.guardianKennung
    }
    val beigetreteneKinder = ereignis.members
        .filter { it.memberKind == GroupMemberKind.Child && it.memberId in eigen.kinder }.map { it.memberId }
    val eigenesKindBeigetreten = beigetreteneKinder.isNotEmpty()
    // Own children count as own membership only when no own guardian identity exists.
    val kinderOhneVormund = eigen.guardianKennung == null && eigenesKindBeigetreten
    // Only the join of the own guardian or an own child is a rejoin.
    val eigenerBeitritt = ichBeigetreten || eigenesKindBeigetreten
    // Own child ids merge the stored ones with newly joined own children, without duplicates.
    // On a rejoin, access is set back to Active and the end event cleared, so it reopens an ended
    // group; any other join leaves both as they are.
    schreibeKennzeichen(
        gruppe.id,
        istEigenesmitglied = gruppe.isOwnMember || ichBeigetreten || kinderOhneVormund,
        eigeneKinder = (gruppe.ownChildIds + beigetreteneKinder).distinct(),
        zugangszustand = if (eigenerBeitritt) "Active" else gruppe.accessState,
        endeEreignisId = if (eigenerBeitritt) null else gruppe.endedEventId,
    )
    neuesEreignis
}

/**
 * Übernimmt den Austritt eines Mitglieds und legt dafür ein Ereignis `MemberLeft`,
 * `MemberRemoved` oder `MemberLeftNest` an. Endet damit die eigene Mitgliedschaft,
 * wird die Gruppe als beendet gekennzeichnet. Liefert `true`, wenn das Ereignis neu
 * angelegt wurde.
 */
fun Datenbank.uebernimmAustritt(
    gruppe: ChatGroup,
    operationId: String,
    memberKind: GroupMemberKind,
    memberId: String,
    memberDisplayName: String,
    actorIdentityId: String?,
    actorDisplayName: String?,
    sequence: Long,
    itemIndex: Int,
    angenommenAt: Long,
    eigen: EigeneZugehoerigkeit,
    nestVerlassen: Boolean = false,
): Boolean = imBlock {
    // Same id scheme as join events; it is also stored on the member row as the leave reference.
    val ereignisId = "$operationId:${memberKind.name}:$memberId"
    // A leave counts as a removal only when an actor is given and it is not a nest leave.
    val entfernung = actorIdentityId != null && !nestVerlassen
    val frueher = gruppe.members.find {
        it.memberKind == memberKind && it.memberId == memberId
    }
    val anzeige = memberDisplayName.ifBlank { frueher?.displayName.orEmpty() }
    schreibeMitglied(gruppe.id, GroupMember(
        memberKind = memberKind,
        memberId = memberId,
        displayName = anzeige,
        joinedAt = frueher?.joinedAt ?: 0L,
        state = if (entfernung) "Removed" else "Left",
        angenommenAt,
        ereignisId,
    ))
    // Nest leave takes precedence over removal in the event type; the actor is kept only for
    // removals.
    val ereignis = ergaenzeGruppenEreignis(GroupHistoryEvent(
        id = ereignisId,
        groupId = gruppe.id,
        kind = when {
            nestVerlassen -> "MemberLeftNest"
            entfernung -> "MemberRemoved"
            else -> "MemberLeft"
        },
        memberKind = memberKind,
        memberId = memberId,
        displayName = anzeige,
        occurredAt = angenommenAt,
        order = 0,
        actorIdentityId = if (entfernung) actorIdentityId else null,
        actorDisplayName = if (entfernung) actorDisplayName else null,
        operationId = operationId,
        sequence = sequence,
        itemIndex = itemIndex,
    ))
    val ichAusgetreten = memberKind == GroupMemberKind.Guardian &&
        memberId == eigen.guardianKennung
    val meinKindAusgetreten = memberKind == GroupMemberKind.Child &&
        memberId in eigen.kinder
    // Own membership stays unless the own guardian left. Without a guardian identity, an own child
    // leaving also ends it.
    val eigenesMitglied = gruppe.isOwnMember && !ichAusgetreten &&
        (eigen.guardianKennung != null || !meinKindAusgetreten)
    val eigeneKinder = if (meinKindAusgetreten) gruppe.ownChildIds - memberId
    else gruppe.ownChildIds
    // Beendet nur, wenn danach keine eigene Zugehörigkeit zur Gruppe mehr bleibt.
    val beendet = (ichAusgetreten || meinKindAusgetreten) &&
        !(gruppe.isOwnGroupGuardian || eigenesMitglied || eigeneKinder.isNotEmpty())
    schreibeKennzeichen(
        gruppe.id,
        istEigenesmitglied = eigenesMitglied,
        eigeneKinder = eigeneKinder,
        zugangszustand = if (beendet) "Ended" else gruppe.accessState,
        endeEreignisId = if (beendet) ereignisId else gruppe.endedEventId,
    )
    // Pending messages stop when the own guardian leaves, even if the group stays open through own
    // children or guardianship.
    if (beendet || ichAusgetreten) {
        Mitgliedschaftsende.nichtGesendet(alsSql(), gruppe.id)
    }
    ereignis
}

/**
 * Child ids are stored comma-joined; an empty list is written as an empty string.
 */
private fun Datenbank.schreibeKennzeichen(
    gruppenId: String,
    istEigenesmitglied: Boolean,
    eigeneKinder: List<String>,
    zugangszustand: String,
    endeEreignisId: String?,
) {
    val wert = ContentValues()
    wert.put("is_own_member", if (istEigenesmitglied) 1 else 0)
    wert.put("own_child_ids", eigeneKinder.joinToString(","))
    wert.put("access_state", zugangszustand)
    wert.put("ended_event_id", endeEreignisId)
    aendere("chat_group", wert, "id = ?", gruppenId)
}
