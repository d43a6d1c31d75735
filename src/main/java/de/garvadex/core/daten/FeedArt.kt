/*
 * Names the kinds of feed entries as string constants equal to their names, and collects all
 * fourteen in one set that callers can use to check whether a kind is known.
 */
package de.garvadex.core.daten

/**
 * Die Feed-Arten.
 */
object FeedArt {
    /**
     * A newly added constant must also go into alle, otherwise a membership check against that set
     * treats it as unknown.
     */
    const val CodeCreated = "CodeCreated"
    const val CodeRedeemed = "CodeRedeemed"
    const val CodeRejected = "CodeRejected"
    const val CodeRevoked = "CodeRevoked"
    const val ContactConnected = "ContactConnected"
    const val ContactSeparated = "ContactSeparated"
    const val ChildSettingChanged = "ChildSettingChanged"
    const val GuardianLeft = "GuardianLeft"
    const val ChildJoinedGroup = "ChildJoinedGroup"
    const val ChildWithdrawnFromGroup = "ChildWithdrawnFromGroup"
    const val ChildRemovedFromGroup = "ChildRemovedFromGroup"
    const val MediaApproved = "MediaApproved"
    const val MediaRejected = "MediaRejected"
    const val ChildLeftNest = "ChildLeftNest"

    /** Alle bekannten Feed-Arten. */
    val alle = setOf(
        CodeCreated, CodeRedeemed, CodeRejected, CodeRevoked,
        ContactConnected, ContactSeparated, ChildSettingChanged, GuardianLeft,
        ChildJoinedGroup, ChildWithdrawnFromGroup, ChildRemovedFromGroup,
        MediaApproved, MediaRejected, ChildLeftNest,
    )
}
