package de.garvadex.core.daten

import de.garvadex.core.protokoll.Nutzlast

/**
 * Namensmeldungen von Erziehern: Ziele je Chat, Annahmeprüfung eingehender Meldungen
 * und das daraus entstehende Historienereignis.
 */
object Namensmeldung {

    // Ziel-Tags: Gruppenchats und Aufsichtsgruppen.
    const val ZIEL_GRUPPE = "ChatGroup"
    const val ZIEL_AUFSICHT = "Supervision"

    /**
     * Ziele einer Namensmeldung: jede offene, nicht beendete und nicht gelöschte Gruppe, in der
     * man selbst Mitglied oder group_guardian ist, sowie die Aufsichtsgruppe jedes Kindes mit Profil.
     */
    fun ziele(
        gruppen: List<ChatGroup>,
        kinder: List<Child>,
        geloescht: (String) -> Boolean,
    ): List<Ziel> {
        // Status must equal the exact string "Open"; any other value excludes the group.
        val gruppenziele = gruppen
            .filter {
                (it.isOwnMember || it.isOwnGroupGuardian) &&
                    it.status == "Open" && !it.beendet && !geloescht(it.id)
            }
            .map { Ziel(it.id, ZIEL_GRUPPE) }
        // Children without a profile yield no supervision target.
        val aufsicht = kinder
            .filter { it.hatProfil }
            .map { Ziel(it.supervisionGroupId, ZIEL_AUFSICHT) }
        // Group targets come first, then supervision targets; duplicates are not removed.
        return gruppenziele + aufsicht
    }

    /**
     * Annahmeprüfung einer eingehenden Namensmeldung: Gruppe der Meldung, Gruppe und Umschlag
     * stimmen überein, die Meldung betrifft den Absender selbst, der Absender ist aktives
     * Erziehermitglied oder group_guardian der Gruppe, und der neue Name ist gültig.
     */
    fun gueltig(
        gruppe: ChatGroup,
        umschlagGruppe: String,
        absender: String,
        meldung: Nutzlast.GuardianDisplayNameChanged,
    ): Boolean =
        meldung.groupId == umschlagGruppe &&
            gruppe.id == umschlagGruppe &&
            // Bindung an den Absender
            meldung.identityId == absender &&
            // der Absender ist aktives Erziehermitglied oder group_guardian dieser Gruppe
            (
                gruppe.members.any {
                    // Only active guardian members count here; group_guardians pass without an
                    // activity check.
                    it.memberKind == GroupMemberKind.Guardian &&
                        it.memberId == absender &&
                        it.aktiv
                } ||
                    gruppe.groupGuardians.any { it.identityId == absender }
                ) &&
            Regeln.name(meldung.displayName) != null

    /**
     * GuardianRenamed-Ereignis für die Gruppenhistorie; null, wenn alter oder neuer Name
     * ungültig ist oder sich der Name nicht geändert hat.
     */
    fun ereignis(
        meldung: Nutzlast.GuardianDisplayNameChanged,
        sequence: Long,
        itemIndex: Int,
        angenommenAt: Long,
    ): GroupHistoryEvent? {
        // Both names must pass Regeln.name; its results, not the raw strings, are compared and
        // stored.
        val neu = Regeln.name(meldung.displayName) ?: return null
        val alt = Regeln.name(meldung.previousDisplayName) ?: return null
        // unveränderter Name: kein Ereignis
        if (alt == neu) return null
        // The id derives from operationId, so each operation yields one stable event id, e.g.
        // "op7" gives "op7:GuardianRenamed".
        return GroupHistoryEvent(
            id = meldung.operationId + ":GuardianRenamed",
            groupId = meldung.groupId,
            kind = "GuardianRenamed",
            memberKind = GroupMemberKind.Guardian,
            memberId = meldung.identityId,
            displayName = alt,
            occurredAt = angenommenAt,
            order = 0,
            actorIdentityId = meldung.identityId,
            actorDisplayName = alt,
            operationId = meldung.operationId,
            sequence = sequence,
            itemIndex = itemIndex,
            newName = neu,
        )
    }

    /** Ziel einer Namensmeldung: Gruppen-ID plus Ziel-Tag. */
    data class Ziel(val groupId: String, val target: String)
}
