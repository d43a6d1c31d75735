/*
 * Names the keys under which a feed entry stores its details, as string constants; unlike the feed
 * kinds, no set collects them, so nothing here checks a key for validity.
 */
package de.garvadex.core.daten

/**
 * Schlüssel in den Details eines Feed-Eintrags.
 */
object FeedDetail {
    /**
     * Each value is its constant name with a lowercase first letter, for example CodeKind becomes
     * codeKind.
     */
    const val CodeKind = "codeKind"
    const val PeerChildName = "peerChildName"
    const val GroupName = "groupName"
    const val Field = "field"
    const val PreviousState = "previousState"
    const val AlreadyConnected = "alreadyConnected"
    const val PeerChildId = "peerChildId"
    const val MessageId = "messageId"
    const val ChatKind = "chatKind"
    const val AlreadyGuardian = "alreadyGuardian"
    const val Via = "via"
    const val MediaKind = "mediaKind"
    const val StateRevision = "stateRevision"
    const val GroupId = "groupId"
    const val ContactId = "contactId"
    const val Reason = "reason"
    const val MemberRemoved = "memberRemoved"
    const val NewValue = "newValue"
    const val OldValue = "oldValue"
    const val NewContactChildIds = "newContactChildIds"
    const val ExistingContactChildIds = "existingContactChildIds"
    const val PeerName = "peerName"
    const val ChatId = "chatId"
    const val Direction = "direction"
}
