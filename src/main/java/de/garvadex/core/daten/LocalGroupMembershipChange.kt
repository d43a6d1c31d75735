/*
 * Holds one membership change request for a group member as an immutable record.
 */
package de.garvadex.core.daten

/**
 * Mitgliedschaftsänderung in einer Gruppe.
 */
data class LocalGroupMembershipChange(
    val operationId: String,
    val groupId: String,
    val kind: String,
    val memberKind: GroupMemberKind,
    val memberId: String,
    val memberDisplayName: String,
    val request: String,
    val state: String,
    val createdAt: Long,
) {
    /**
     * All five constants are plain Strings, and nothing in the type ties any of them to kind or to
     * state.
     */
    companion object {
        const val NEU = "New"
        const val GESENDET = "Sent"
        const val AUSTRETEN = "Leave"
        const val HERAUSNEHMEN = "Withdraw"
        const val ENTFERNEN = "Remove"
    }
}
