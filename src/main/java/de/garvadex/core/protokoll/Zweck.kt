/*
 * Maps each payload type to the purpose it is bound to. fuer picks one purpose and sends every
 * unlisted payload type to Control. zulaessig widens MediaMessage to also allow GroupMedia, which
 * fuer never returns.
 */
package de.garvadex.core.protokoll

/** Geschlossene, an die Nutzlast gebundene Verwendungsbereiche. */
public enum class Zweck {
    DirectText,
    GroupText,
    Control,
    Membership,
    DirectMedia,
    GroupMedia,
    /**
     * Only ChildLeftNest maps here, while GroupMemberLeftNest counts as Membership.
     */
    NestLeft;

    public companion object {
        public fun fuer(nutzlast: Nutzlast): Zweck = when (nutzlast) {
            is Nutzlast.TextMessage -> DirectText
            is Nutzlast.GroupTextMessage -> GroupText
            is Nutzlast.MediaMessage -> DirectMedia
            is Nutzlast.GroupMembersJoined,
            is Nutzlast.GroupMemberRemoved,
            is Nutzlast.GroupMemberLeft,
            is Nutzlast.GroupDetailsChanged -> Membership
            is Nutzlast.GroupMemberLeftNest -> Membership
            is Nutzlast.ChildLeftNest -> NestLeft
            else -> Control
        }

        /** Direktmedien sind zugleich im Gruppenpfad zulässig. */
        public fun zulaessig(nutzlast: Nutzlast): Set<Zweck> = when (nutzlast) {
            is Nutzlast.MediaMessage -> setOf(DirectMedia, GroupMedia)
            else -> setOf(fuer(nutzlast))
        }
    }
}
