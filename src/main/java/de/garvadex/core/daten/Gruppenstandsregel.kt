package de.garvadex.core.daten

import de.garvadex.core.protokoll.Nutzlast

/**
 * Die reine Entscheidung, wie eine abgeglichene Gruppen-Stand-Änderung den lokalen
 * Gruppen-Stand verschiebt — **was an eigener Rolle endet oder beginnt, wann der Zugang
 * endet, und als welches Ereignis das im Verlauf steht.**
 *
 * Sie steht ohne jeden Zugriff: kein Netzwerk, kein Speicher — nur Eingaben, Wirkung.
 */
object Gruppenstandsregel {
    /**
     * Was eine Änderung bewirkt — nur was der Aufrufer noch verbuchen muss.
     */
    data class Wirkung(
        val ereignis: GroupHistoryEvent?,
        val stand: Stand?,
        /** `true`/`false`, wenn sich die eigene Betreuerrolle ändert; `null` sonst. */
        val rolle: Boolean?,
        /** Die Sequenz, ab der die verlorene Rolle gilt; `null`, wenn keine Rolle endet. */
        val sichtgrenze: Long?,
        /** Ob mit der verlorenen Rolle auch jeder Zugang zur Gruppe endet. */
        val zugangEndet: Boolean,
    )

    /** Was an einem Gruppen-Stand lesbar ist. */
    data class Stand(
        val name: String,
        val groupGuardians: List<GroupGuardian>,
        val detailsRevision: Long,
    )

    /** Die Verlaufsart einer Änderung; `null` für Änderungen ohne Verlaufseintrag. */
    fun verlaufsart(change: String): String? = when (change) {
        "Renamed" -> "GroupRenamed"
        "GuardianResigned" -> "GroupGuardianResigned"
        "GuardianDeposed" -> "GroupGuardianDeposed"
        "GuardianAdded" -> "GroupGuardianAdded"
        else -> null
    }

    /**
     * Übersetzt eine Gruppen-Stand-Änderung in ihre Wirkung. `sequence` und `itemIndex`
     * bezeichnen die Fundstelle der Änderung.
     */
    fun aenderung(
        gruppe: ChatGroup,
        ereignis: Nutzlast.GroupDetailsChanged,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
        /** Die eigene Kennung, deren Rolle hier zählt. */
        eigeneKennung: String?,
    ): Wirkung {
        // The history entry is built whatever the revision, so an outdated change still gets its
        // entry while leaving the stand untouched.
        val event = verlaufsereignis(gruppe, ereignis, sequence, itemIndex, angenommenAt)
        // Only a strictly newer revision replaces the stand; an equal or older revision gives
        // `stand = null`.
        val detailsGeaendert = ereignis.detailsRevision > gruppe.detailsRevision
        val list = ereignis.groupGuardians.map { GroupGuardian(it.identityId, it.displayName) }
        val stand = if (detailsGeaendert) {
            // An empty guardian list in the change keeps the previous guardians but still takes
            // the new name and revision.
            Stand(ereignis.name, list.ifEmpty { gruppe.groupGuardians }, ereignis.detailsRevision)
        } else {
            null
        }
        // Ohne eigene Kennung bleibt nur das Persistente.
        if (eigeneKennung == null) return Wirkung(event, stand, null, null, false)

        // Ob die Änderung die eigene Rolle entzieht.
        val eigeneEntziehung = ereignis.subjectIdentityId == eigeneKennung &&
            (ereignis.change == "GuardianDeposed" || ereignis.change == "GuardianResigned")
        val sollRolle = when {
            // A newer stand with guardians decides alone, even over a deposal naming the own
            // identity.
            detailsGeaendert && list.isNotEmpty() -> list.any { it.identityId == eigeneKennung }
            // Der eigene Entzug beendet die Rolle auch ohne neuen Stand.
            eigeneEntziehung -> false
            // Eine Meldung ohne Stand belegt nichts; die Rolle bleibt, wo sie steht.
            else -> gruppe.isOwnGroupGuardian
        }
        // Die eigene Rolle endet: ab hier gilt die Sichtgrenze.
        if (gruppe.isOwnGroupGuardian && !sollRolle) {
            // Der Zugang endet nur, wenn weder eigene Mitgliedschaft noch eigene Kinder
            // die Gruppe tragen und sie nicht schon beendet ist.
            val zugangEndet = !gruppe.isOwnMember && gruppe.ownChildIds.isEmpty() && !gruppe.beendet
            // The change's sequence becomes the visibility limit; access ends only when nothing
            // else keeps the group.
            return Wirkung(event, stand, false, sequence, zugangEndet)
        }
        // `rolle` is set only when the role actually flips; an unchanged role yields `null`.
        return if (!gruppe.isOwnGroupGuardian && sollRolle) {
            Wirkung(event, stand, true, null, false)
        } else {
            Wirkung(event, stand, null, null, false)
        }
    }

    /**
     * Ein Gruppen-Stand aus gelesenen Daten; `null`, wenn er nicht neuer ist als der lokale.
     * Eine fehlende oder leere Betreuerliste behält die bisherigen Betreuer.
     */
    fun ausDaten(
        gruppe: ChatGroup,
        name: String,
        guardians: List<GroupGuardian>?,
        detailsRevision: Long,
        /** Die eigene Kennung; ohne sie bleibt nur der Stand. */
        eigeneKennung: String?,
    ): Wirkung? {
        // Equal revisions return `null`, so the same data read again changes nothing.
        if (detailsRevision <= gruppe.detailsRevision) return null
        val gs = guardians?.ifEmpty { null }
        val stand = Stand(name, gs ?: gruppe.groupGuardians, detailsRevision)
        // Ein Stand ohne Namensliste belegt die eigene Rolle nicht: die Rolle bleibt, wo sie steht.
        val rolle = if (eigeneKennung == null) {
            null
        } else {
            // `null` when the list is missing or empty, or when membership in it matches the
            // current role; otherwise the new role.
            gs?.let { liste -> liste.any { it.identityId == eigeneKennung }.takeIf { it != gruppe.isOwnGroupGuardian } }
        }
        return Wirkung(null, stand, rolle, null, false)
    }

    /**
     * Die eigene Rolle beim Abgleich: liegt lokal schon ein Stand mit Betreuern vor,
     * entscheidet allein er; sonst gilt `laut`.
     */
    fun rolleImAbgleich(lokal: ChatGroup?, eigeneKennung: String?, laut: Boolean): Boolean =
        if (lokal != null && lokal.detailsRevision > 0L && lokal.groupGuardians.isNotEmpty()) {
            lokal.groupGuardians.any { it.identityId == eigeneKennung }
        } else {
            laut
        }

    /** Die Betreuer einer Gruppe; ohne Stand-Betreuer gilt der Gründer als Betreuer. */
    fun basis(gruppe: ChatGroup, ich: GroupGuardian): List<GroupGuardian> =
        gruppe.groupGuardians.ifEmpty {
            listOf(
                GroupGuardian(
                    gruppe.creatorIdentityId,
                    if (gruppe.creatorIdentityId == ich.identityId) {
                        ich.displayName
                    } else {
                        // The creator's name comes from a guardian member entry; without one it
                        // stays empty.
                        gruppe.members.firstOrNull {
                            it.memberKind == GroupMemberKind.Guardian &&
                                it.memberId == gruppe.creatorIdentityId
                        }?.displayName.orEmpty()
                    },
                ),
            )
        }

    /**
     * Builds the history entry for a change; `null` when the change kind has no history kind.
     */
    fun verlaufsereignis(
        gruppe: ChatGroup,
        ereignis: Nutzlast.GroupDetailsChanged,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
    ): GroupHistoryEvent? {
        // Nur Änderungen mit Verlaufsart schreiben einen Verlaufseintrag.
        val art = verlaufsart(ereignis.change) ?: return null
        val renamed = art == "GroupRenamed"
        // A rename always names the actor; other changes fall back to the actor when no subject is
        // given.
        val subject = if (renamed) {
            ereignis.actorIdentityId
        } else {
            ereignis.subjectIdentityId ?: ereignis.actorIdentityId
        }
        // When the subject is the actor, the actor's display name applies.
        val name = if (renamed || subject == ereignis.actorIdentityId) {
            ereignis.actorDisplayName
        } else {
            // Für eine andere Person gilt ihr eigener Anzeigename.
            ereignis.subjectDisplayName ?: ""
        }.ifBlank {
            // Fehlt der Name, helfen der Stand oder die Mitgliederliste aus.
            gruppe.groupGuardians.firstOrNull { it.identityId == subject }
                ?.displayName?.takeIf { it.isNotBlank() }
                ?: gruppe.members.firstOrNull {
                    it.memberKind == GroupMemberKind.Guardian && it.memberId == subject
                }?.displayName.orEmpty()
        }
        // The id depends only on operation and kind: operation `op7` adding a guardian gives
        // `op7:GroupGuardianAdded`, so the same change always yields the same id.
        return GroupHistoryEvent(
            id = "${ereignis.operationId}:$art",
            groupId = gruppe.id,
            kind = art,
            memberKind = GroupMemberKind.Guardian,
            memberId = subject,
            displayName = name,
            occurredAt = angenommenAt,
            order = 0,
            actorIdentityId = ereignis.actorIdentityId,
            actorDisplayName = ereignis.actorDisplayName,
            operationId = ereignis.operationId,
            sequence = sequence,
            itemIndex = itemIndex,
            newName = if (renamed) ereignis.name else null,
        )
    }
}
