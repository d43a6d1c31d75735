package de.garvadex.core.daten

/**
 * Zentrale Löschregel: entscheidet, ob ein Chat gelöscht werden darf.
 * Reine Funktionen ohne Android-Abhängigkeit.
 */
object Loeschregel {

    /** Löschbarkeit einer Gruppe aus Kindersicht: nur eine beendete Gruppe ist löschbar. */
    fun kind(gruppe: ChatGroup): Loeschbarkeit =
        if (gruppe.beendet) Loeschbarkeit.Loeschbar else Loeschbarkeit.Nein

    /** Löschbarkeit einer Gruppe aus Guardian-Sicht.
     *
     *  [eigeneKinder]: IDs der eigenen Kinder. Kinder, die laut Mitgliederliste oder
     *  MemberJoined-Ereignissen in der Gruppe sind oder waren, führen zu einer Spiegelung. */
    fun guard(
        gruppe: ChatGroup,
        ereignisse: List<GroupHistoryEvent>,
        eigeneKinder: List<String>,
        offenerVorgang: Boolean,
    ): Loeschbarkeit {
        // Kein aktives Mitglied: löschbar, solange kein Vorgang mehr offen ist.
        if (gruppe.aktiveMitglieder.isEmpty()) {
            // Checked first: with no active members the group is deletable or locked whether or
            // not it has ended, and mirroring is never considered.
            return if (offenerVorgang) Loeschbarkeit.Gesperrt else Loeschbarkeit.Loeschbar
        }
        // Beendete Gruppe ohne eigene Beteiligung (weder Mitglied noch Gruppen-Guardian
        // noch eigene Ursprungskinder).
        if (gruppe.beendet && !gruppe.isOwnMember && !gruppe.isOwnGroupGuardian && gruppe.ownChildIds.isEmpty()) {
            // Bekannte Kinder = Kind-Mitglieder der gespeicherten Liste und Kinder aus MemberJoined-Ereignissen.
            val bekannteKinder = buildSet {
                // A set, so a child that is both a stored member and in a MemberJoined event
                // counts once.
                gruppe.members
                    .filter { it.memberKind == GroupMemberKind.Child }
                    .forEach { add(it.memberId) }
                ereignisse
                    .filter { it.kind == "MemberJoined" && it.memberKind == GroupMemberKind.Child }
                    .forEach { add(it.memberId) }
            }
            // Keeps the order and any duplicates of eigeneKinder.
            val gespiegelteKinder = eigeneKinder.filter { it in bekannteKinder }
            if (gespiegelteKinder.isNotEmpty()) {
                return Loeschbarkeit.Spiegelung(gespiegelteKinder)
            }
            // None of the own children was ever in the group, so only the open operation decides.
            return if (offenerVorgang) Loeschbarkeit.Gesperrt else Loeschbarkeit.Loeschbar
        }
        // The group is still running, or the guardian is still involved in it.
        return Loeschbarkeit.Nein
    }

    /** Einzelchat: Guardian-Weg beendet oder Kontakt getrennt = löschbar, sonst nicht. */
    fun einzelchat(kontakt: Kinderkontakt?, guardian: GuardianContact?): Loeschbarkeit {
        // Der Guardian-Weg hat Vorrang vor dem Kinderkontakt.
        if (guardian != null) {
            return if (guardian.beendet) Loeschbarkeit.Loeschbar else Loeschbarkeit.Nein
        }
        if (kontakt != null) {
            return if (!kontakt.verbunden) Loeschbarkeit.Loeschbar else Loeschbarkeit.Nein
        }
        // Neither contact is known, so the chat is not deletable.
        return Loeschbarkeit.Nein
    }
}
