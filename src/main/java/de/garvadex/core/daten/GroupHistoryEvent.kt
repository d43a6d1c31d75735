package de.garvadex.core.daten

/**
 * In reihenfolge, a null sequence or itemIndex counts as 0, and only the low 10 bits of itemIndex
 * and order are kept. Example: sequence 2, itemIndex 1, order 3 gives 2·2^20 + 1·2^10 + 3 =
 * 2098179.
 */
data class GroupHistoryEvent(
    val id: String,
    val groupId: String,
    /** Ereignisart, z. B. `MemberJoined` (siehe Konstanten im Companion). */
    val kind: String,
    val memberKind: GroupMemberKind,
    val memberId: String,
    val displayName: String,
    val occurredAt: Long,
    /** Laufende Nummer; fließt in die unteren 10 Bit von [reihenfolge] ein. */
    val order: Int,
    val actorIdentityId: String? = null,
    val actorDisplayName: String? = null,
    val operationId: String? = null,
    val sequence: Long? = null,
    val itemIndex: Int? = null,
    val newName: String? = null,
) {
    /** Sortierschlüssel: sequence in den oberen Bits, darunter itemIndex und order mit je 10 Bit. */
    val reihenfolge: Long
        get() = ((sequence ?: 0L) shl 20) or (((itemIndex ?: 0).toLong() and 1023L) shl 10) or (order.toLong() and 1023L)

    /**
     * kind holds one of these exact strings.
     */
    companion object {
        const val MITGLIED_BEIGETRETEN = "MemberJoined"
        const val GUARDIAN_UMBENANNT = "GuardianRenamed"
        const val MITGLIED_GEGANGEN = "MemberLeft"
        const val MITGLIED_NEST_VERLASSEN = "MemberLeftNest"
        const val MITGLIED_ENTFERNT = "MemberRemoved"
        const val GRUPPE_UMBENANNT = "GroupRenamed"
        const val GRUPPEN_GUARDIAN_HINZU = "GroupGuardianAdded"
        const val GRUPPEN_GUARDIAN_ABGEGEBEN = "GroupGuardianResigned"
        const val GRUPPEN_GUARDIAN_ABGESETZT = "GroupGuardianDeposed"
    }
}
