package de.garvadex.core.daten

/** Eine Änderung an einer Regel. */
data class RuleChange(
    val changeId: String,
    val rule: String,
    val oldValue: String,
    val newValue: String,
    val changedByIdentityId: String,
    val changedByDisplayName: String,
    val changedAt: Long,
    val stateRevision: Long,
)
