package de.garvadex.core.daten

import de.garvadex.core.protokoll.Nutzlast

/**
 * Anzeigenamen einer Gruppe aus einer Quelle.
 *
 * Die Namen stammen aus dem, was das Kind selbst gesetzt hat ([eigene]), aus
 * den Absendernamen ([absender]), aus den Guardians der Gruppe und aus den
 * Mitgliedern. Darauf bauen die Aufgaben dieser Klasse auf:
 *
 *  - [sichtbarFuerKind] (ob das Kind das Ereignis überhaupt gezeigt bekommt)
 *  - [ereignis] → [GroupHistoryEvent] (dasselbe Geschehen mit aufgelösten Namen)
 *  - [ereignisse] (die ganze Historie auf einmal)
 */
public data class Gruppennamen(
    val eigene: Map<String, String>,
    val absender: Map<String, String>,
    val gruppenGuardians: List<GroupGuardian>,
    val mitglieder: List<GroupMember>,
) {

    /**
     * Der Anzeigename eines Guardians: erst das, was das Kind selbst gesetzt
     * hat, dann der Absendername, dann der Guardian der Gruppe, schließlich
     * das Guardian-Mitglied der Gruppe.
     *
     * Leere Namen zählen nicht; `null`, wenn keine Stufe einen Namen kennt.
     */
    public fun guardian(kennung: String): String? {
        // A blank name falls through to the next stage instead of being returned.
        eigene[kennung]?.takeIf { it.isNotBlank() }?.let { return it }
        absender[kennung]?.takeIf { it.isNotBlank() }?.let { return it }
        gruppenGuardians.firstOrNull { it.identityId == kennung }
            ?.displayName?.takeIf { it.isNotBlank() }?.let { return it }
        // Only members of kind Guardian match, so a member of another kind with the same id is
        // never used.
        return mitglieder
            .firstOrNull { it.memberKind == GroupMemberKind.Guardian && it.memberId == kennung }
            ?.displayName?.takeIf { it.isNotBlank() }
    }

    /**
     * Der Anzeigename eines Gruppenmitglieds.
     *
     * Für einen Guardian zählt der aufgelöste Name vor dem gespeicherten; für
     * alle anderen gilt der gespeicherte Name.
     */
    public fun mitglied(mitglied: GroupMember): String = when (mitglied.memberKind) {
        GroupMemberKind.Guardian ->
            guardian(mitglied.memberId) ?: mitglied.displayName
        else -> mitglied.displayName
    }

    /**
     * Der Anzeigename eines Guardians der Gruppe. Der gespeicherte Name gilt
     * nur, wenn sich kein anderer auflösen lässt.
     */
    public fun gruppenGuardian(guardian: GroupGuardian): String =
        guardian(guardian.identityId) ?: guardian.displayName

    /**
     * Dasselbe Ereignis mit aufgelösten Namen für das betroffene Mitglied und
     * für den Auslöser.
     */
    public fun ereignis(ereignis: GroupHistoryEvent): GroupHistoryEvent =
        if (ereignis.kind == "GuardianRenamed") {
            // Bei einer Umbenennung trägt das Ereignis den Namen selbst;
            // keine Auflösung überschreibt ihn.
            ereignis
        } else {
            ereignis.copy(
                displayName = when (ereignis.memberKind) {
                    // Only guardian members get a resolved name; every other kind keeps the name
                    // stored in the event.
                    GroupMemberKind.Guardian -> guardian(ereignis.memberId) ?: ereignis.displayName
                    else -> ereignis.displayName
                },
                actorDisplayName =
                    ereignis.actorIdentityId?.let { guardian(it) } ?: ereignis.actorDisplayName,
            )
        }

    /**
     * Die ganze Historie auf einmal, jedes Ereignis wie in [ereignis] aufgelöst.
     */
    public fun ereignisse(ereignisse: List<GroupHistoryEvent>): List<GroupHistoryEvent> =
        ereignisse.map { ereignis(it) }

    /**
     * Alle bekannten, nicht leeren Absendernamen. Spätere Quellen überschreiben
     * frühere: Guardian-Mitglieder, Guardians der Gruppe, Absender,
     * [zusaetzlich], zuletzt die eigenen Namen.
     */
    public fun absenderNamen(zusaetzlich: Map<String, String> = emptyMap()): Map<String, String> =
        buildMap {
            // Members go in first so that group guardians and later maps replace them for the same
            // id.
            mitglieder
                .filter { it.memberKind == GroupMemberKind.Guardian && it.displayName.isNotBlank() }
                .forEach { mitglied -> put(mitglied.memberId, mitglied.displayName) }
            gruppenGuardians
                .filter { it.displayName.isNotBlank() }
                .forEach { guardian -> put(guardian.identityId, guardian.displayName) }
            putAll(absender.filterValues { it.isNotBlank() })
            // Here the extra names rank above sender names but below own names; guardian() has no
            // such stage.
            putAll(zusaetzlich.filterValues { it.isNotBlank() })
            // Own names go last so they overwrite every other source. A blank own name is filtered
            // out first, so {"a" to ""} over absender {"a" to "Ute"} still yields "Ute".
            putAll(eigene.filterValues { it.isNotBlank() })
        }

    /**
     * Die Angaben der *aktiven* Mitglieder, mit aufgelösten Namen.
     */
    public fun mitgliedAngaben(gruppe: ChatGroup): List<Nutzlast.MitgliedAngabe> =
        gruppe.aktiveMitglieder.map { mitglied ->
            Nutzlast.MitgliedAngabe(
                mitglied.memberKind,
                mitglied.memberId,
                mitglied(mitglied),
            )
        }

    /**
     * Die Guardians der Liste, jeweils mit aufgelöstem Namen.
     */
    public fun gruppenGuardians(liste: List<GroupGuardian>): List<GroupGuardian> =
        liste.map { it.copy(displayName = gruppenGuardian(it)) }

    public companion object {
        /**
         * Die Auflösung eines Chats: aus seinen Gruppen-Guardians, seinen Mitgliedern,
         * den eigenen Namen und den Absendernamen.
         */
        public fun fuer(
            gruppe: ChatGroup,
            eigene: Map<String, String>,
            absender: Map<String, String>,
        ): Gruppennamen =
            Gruppennamen(
                eigene = eigene,
                absender = absender,
                gruppenGuardians = gruppe.groupGuardians,
                mitglieder = gruppe.members,
            )

        /**
         * Die Namen, die das Kind seinen Guardians gesetzt hat — nur aus nicht
         * beendeten Kontakten mit nicht leerem Namen.
         */
        public fun eigeneDesKindes(kontakte: List<GuardianContact>): Map<String, String> =
            kontakte
                .filter { !it.beendet && it.displayName.isNotBlank() }
                .associate { it.identityId to it.displayName }

        /**
         * Sieht das Kind dieses Ereignis?
         *
         * Alle Ereignisse außer den Umbenennungen eines Guardians sind sichtbar.
         * Eine Umbenennung ist nur dann verborgen, wenn ein nicht beendeter
         * Kontakt zum Guardian einen Namen trägt, der vom Namen der Identität
         * abweicht.
         */
        public fun sichtbarFuerKind(
            ereignis: GroupHistoryEvent,
            kontakte: List<GuardianContact>,
        ): Boolean {
            if (ereignis.kind != "GuardianRenamed") return true
            // Ended contacts are skipped, so a rename of a guardian with only ended contacts stays
            // visible. Only the first open contact for the member counts.
            val kontakt = kontakte.firstOrNull { it.identityId == ereignis.memberId && !it.beendet }
                ?: return true
            // A matching contact hides the rename only when its name differs from the identity's
            // name; equal names keep it visible.
            return kontakt.displayName == kontakt.identityDisplayName
        }
    }
}
