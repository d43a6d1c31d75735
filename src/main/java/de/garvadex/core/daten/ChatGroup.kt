/*
 * Holds one chat group's state and derives, on every read, whether access has ended, whether newer
 * server details await, which members are active and whether sending is allowed.
 */
package de.garvadex.core.daten

data class ChatGroup(
    val id: String,
    val name: String?,
    val status: String,
    val members: List<GroupMember>,
    val isOwnMember: Boolean,
    val isOwnGroupGuardian: Boolean,
    val ownChildIds: List<String>,
    val creatorIdentityId: String,
    val createdAt: Long,
    val accessState: String = ZUGANG_AKTIV,
    val endedEventId: String? = null,
    val groupGuardians: List<GroupGuardian> = emptyList(),
    val detailsRevision: Long = 0,
    val roleVisibleUntilSequence: Long? = null,
    val serverDetailsRevision: Long = 0,
    val openAppointment: OffeneErnennung? = null,
) {
    /**
     * Only the exact value "Ended" counts as ended; any other accessState, including unknown ones,
     * reads as not ended.
     */
    val beendet: Boolean get() = accessState == ZUGANG_BEENDET

    /** Der Server kennt eine neuere Detail-Revision als die lokal übernommene. */
    val standAusstehend: Boolean get() = detailsRevision < serverDetailsRevision

    val aktiveMitglieder: List<GroupMember> get() = members.filter { it.aktiv }
    /**
     * All three must hold: own membership, status exactly "Open", and access not ended.
     */
    val darfSenden: Boolean get() = isOwnMember && status == "Open" && !beendet

    companion object {
        const val ZUGANG_AKTIV = "Active"
        const val ZUGANG_BEENDET = "Ended"
    }
}
