package de.garvadex.core.daten

/**
 * A blank or null override falls back to self's display name. einzigerGuardian is also true when
 * no guardians are active, since all() holds on an empty list. spiegelKontakte keeps ended
 * contacts, unlike aktiveGuardians.
 */
data class Child(
    val id: String,
    val name: String,
    /** Manueller Anzeigename des Guardians. Null = kein Override. */
    val guardianDisplayNameOverride: String?,
    val supervisionGroupId: String,
    val guardianFeedGroupId: String? = null,
    val chatId: String,
    val stateRevision: Long,
    val rules: Rules,
    val ruleChanges: List<RuleChange>,
    val profiles: List<ChildProfileRef>,
    /** Guardian-Kontakte, auch beendete. */
    val guardianContacts: List<GuardianContact>,
    val createdAt: Long
) {
    /** Override, falls nicht leer, sonst der eigene Display Name. */
    fun guardianDisplayName(self: GuardianSelf): String =
        guardianDisplayNameOverride?.ifBlank { null } ?: self.displayName

    /** Ist mind. ein Profil gekoppelt? */
    val hatProfil: Boolean get() = profiles.isNotEmpty()

    /** Aktive (nicht beendete) Guardians. */
    val aktiveGuardians: List<GuardianContact> get() = guardianContacts.filter { !it.beendet }

    /** Sind alle aktiven Guardians self? */
    fun einzigerGuardian(self: GuardianSelf): Boolean =
        aktiveGuardians.all { it.identityId == self.identityId }

    /** Alle Guardian-Kontakte außer self. */
    fun spiegelKontakte(self: GuardianSelf): List<GuardianContact> =
        guardianContacts.filter { it.identityId != self.identityId }
}
