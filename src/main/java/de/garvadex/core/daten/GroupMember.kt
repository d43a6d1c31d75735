/*
 * Models one group membership, with a state string and an optional end time and end event.
 */
package de.garvadex.core.daten

data class GroupMember(
    val memberKind: GroupMemberKind,
    val memberId: String,
    val displayName: String,
    val joinedAt: Long,
    val state: String = AKTIV,
    val endedAt: Long? = null,
    val endedEventId: String? = null,
) {
    /**
     * The comparison is case-sensitive, so any state other than AKTIV counts as inactive.
     */
    val aktiv: Boolean get() = state == AKTIV

    companion object {
        const val AKTIV = "Active"
        const val GEGANGEN = "Left"
        const val ENTFERNT = "Removed"
    }
}
