/*
 * Defines the closed set of payloads sent between devices: each is a data class implementing the
 * sealed interface Nutzlast, so a `when` over a Nutzlast can be checked for exhaustiveness. The
 * signed payloads carry the actor's public key and signature as ByteArray. Some of them override
 * equals and hashCode to compare only by operation ID, plus chat ID where one is present, so
 * repeats of one operation count as equal in sets and maps. ChildStateUpdate merges its rules into
 * the previous ones through regelnAuf. MitgliedAngabe, EreignisAngabe and GruppenGuardianAngabe
 * are not payloads themselves; they appear only as list elements inside other payloads.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SenderRole

/**
 * Die Nutzlasten, die zwischen Geräten übertragen werden.
 */
sealed interface Nutzlast {

    /**
     * Because groupGuardians is nullable with a null default, "no list given" stays a separate
     * value from an empty list. detailsRevision defaults to 0 when the sender does not supply it.
     */
    data class ChatGroupInitialized(
        val operationId: String,
        val groupId: String,
        val name: String,
        val members: List<MitgliedAngabe>,
        val events: List<EreignisAngabe>,
        val detailsRevision: Long = 0L,
        val groupGuardians: List<GruppenGuardianAngabe>? = null,
    ) : Nutzlast

    /**
     * Carries the same group data as ChatGroupInitialized, but without an operationId or an event
     * list.
     */
    data class ChatGroupSnapshot(
        val groupId: String,
        val name: String,
        val members: List<MitgliedAngabe>,
        val detailsRevision: Long = 0L,
        val groupGuardians: List<GruppenGuardianAngabe>? = null,
    ) : Nutzlast

    /**
     * Keeps the generated data-class equality over all eight fields, including the two ByteArray
     * fields.
     */
    data class ChildContactSeparated(
        val eventId: String,
        val operationId: String,
        val contactId: String,
        val occurredAt: Long,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast

    data class ChildLeftNest(val operationId: String, val childAccountId: String) : Nutzlast

    data class ChildLeftNestNotice(
        val operationId: String,
        val childAccountId: String,
        val chatId: String,
        val actorIdentityId: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast {
        /** Gleichheit allein über [operationId] und [chatId]. */
        override fun equals(other: Any?): Boolean =
            other is ChildLeftNestNotice && other.operationId == operationId && other.chatId == chatId

        /**
         * Mixes the same two fields that equals compares, with factor 31, so equal notices land in
         * the same hash bucket whatever their key and signature bytes.
         */
        override fun hashCode(): Int = operationId.hashCode() * 31 + chatId.hashCode()
    }

    data class ChildStateSnapshot(
        val childAccountId: String,
        val childName: String,
        val rules: Rules,
        val stateRevision: Long,
        val guardianContacts: List<GuardianContact>,
        val profiles: List<ChildProfileRef>,
    ) : Nutzlast

    /**
     * baseStateRevision names the state revision the change was made against. A null rules field
     * means the update carries no rule change; regelnAuf returns null in that case.
     */
    data class ChildStateUpdate(
        val changeId: String,
        val baseStateRevision: Long,
        val childName: String?,
        val rules: Rules?,
        val guardianContact: GuardianContact?,
        val saveToDeviceBekannt: Boolean = true,
    ) : Nutzlast {
        /** Ist saveToDevice nicht bekannt, bleibt der bisherige Wert erhalten. */
        fun regelnAuf(bisher: Rules): Rules? {
            // Returning null here lets the caller keep its current rules unchanged instead of
            // receiving a copy.
            val neu = this.rules ?: return null
            // saveToDeviceBekannt defaults to true, so an update built without setting it applies
            // its rules exactly as sent.
            if (saveToDeviceBekannt) {
                return neu
            }
            // Example: if the update's rules have saveToDevice false, the previous rules have true
            // and saveToDeviceBekannt is false, the result is the update's rules with saveToDevice
            // set to true.
            return neu.copy(saveToDevice = bisher.saveToDevice)
        }
    }

    data class ContactInit(
        val childAId: String,
        val childAName: String,
        val childBId: String,
        val childBName: String,
    ) : Nutzlast

    data class DeliveryReceipt(val chatId: String, val messageId: String, val deliveredAt: Long) : Nutzlast

    data class DeviceVersion(
        val deviceId: String,
        val installationId: String,
        val versionCode: Int,
        val versionName: String,
        val reportedAt: Long,
    ) : Nutzlast

    /**
     * Used only inside ChatGroupInitialized.events. kind is a free string, and order is carried as
     * a plain Int that nothing in this type checks.
     */
    data class EreignisAngabe(
        val id: String,
        val kind: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val displayName: String,
        val order: Int,
    )

    data class FeedEvent(
        val eventId: String,
        val eventKind: String,
        val childAccountId: String,
        val occurredAt: Long,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val subjectId: String?,
        val details: Map<String, String>,
    ) : Nutzlast

    data class FeedInit(val childAccountId: String) : Nutzlast

    /**
     * change is a plain String; the companion constants list the values that are named for it.
     */
    data class GroupDetailsChanged(
        val operationId: String,
        val groupId: String,
        val change: String,
        val detailsRevision: Long,
        val name: String,
        val groupGuardians: List<GruppenGuardianAngabe>,
        val subjectIdentityId: String?,
        val subjectDisplayName: String?,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast {
        /** Gleichheit allein über [operationId]. */
        override fun equals(other: Any?): Boolean =
            other is GroupDetailsChanged && other.operationId == operationId

        /**
         * Hashes only operationId, matching equals, so the key bytes, signature and revision do
         * not affect set or map membership.
         */
        override fun hashCode(): Int = operationId.hashCode()

        /**
         * These five constants are the named values for the change field; the field's type does
         * not restrict it to them.
         */
        companion object {
            const val ABGEGEBEN = "GuardianResigned"
            const val ABGESETZT = "GuardianDeposed"
            const val ANGEKUENDIGT = "Announced"
            const val HINZU = "GuardianAdded"
            const val UMBENANNT = "Renamed"
        }
    }

    data class GroupMemberLeft(
        val operationId: String,
        val groupId: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val memberDisplayName: String,
    ) : Nutzlast

    data class GroupMemberLeftNest(
        val operationId: String,
        val groupId: String,
        val childAccountId: String,
    ) : Nutzlast

    /**
     * As in GroupDetailsChanged, equality uses only operationId, which keeps the ByteArray fields
     * out of the comparison.
     */
    data class GroupMemberRemoved(
        val operationId: String,
        val groupId: String,
        val memberKind: GroupMemberKind,
        val memberId: String,
        val memberDisplayName: String,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast {
        /** Gleichheit allein über [operationId]. */
        override fun equals(other: Any?): Boolean =
            other is GroupMemberRemoved && other.operationId == operationId

        override fun hashCode(): Int = operationId.hashCode()
    }

    data class GroupMembersJoined(
        val operationId: String,
        val groupId: String,
        val members: List<MitgliedAngabe>,
        val joinedAt: Long,
    ) : Nutzlast

    /**
     * Unlike TextMessage, this form always carries the sender's display name.
     */
    data class GroupTextMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val senderDisplayName: String,
        val sentAt: Long,
        val text: String,
    ) : Nutzlast

    /**
     * Nested in ChatGroupInitialized, ChatGroupSnapshot and GroupDetailsChanged.
     */
    data class GruppenGuardianAngabe(val identityId: String, val displayName: String)

    data class GuardianDisplayNameChanged(
        val operationId: String,
        val groupId: String,
        val identityId: String,
        val previousDisplayName: String,
        val displayName: String,
        val changedAt: Long,
    ) : Nutzlast

    data class GuardianLeft(
        val eventId: String,
        val operationId: String,
        val childAccountId: String,
        val chatId: String,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val actorSigningPublicKey: ByteArray,
        val signature: ByteArray,
    ) : Nutzlast {
        /** Gleichheit allein über [operationId] und [chatId]. */
        override fun equals(other: Any?): Boolean =
            other is GuardianLeft && other.operationId == operationId && other.chatId == chatId

        /**
         * Equality and hashing use the same pair as ChildLeftNestNotice: operationId and chatId.
         */
        override fun hashCode(): Int = operationId.hashCode() * 31 + chatId.hashCode()
    }

    data class MediaDecision(
        val messageId: String,
        val chatId: String,
        val direction: ReviewDirection,
        val decision: ReviewState,
        val decidedAt: Long,
    ) : Nutzlast

    /**
     * senderDisplayName is optional and defaults to null, whereas GroupTextMessage requires it.
     */
    data class MediaMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val sentAt: Long,
        val createdAt: Long,
        val kind: MessageKind,
        val media: MediaRef,
        val senderDisplayName: String? = null,
    ) : Nutzlast

    /**
     * originDeviceId records the device the media came from, alongside the chat kind and message
     * kind.
     */
    data class MediaReviewRequest(
        val messageId: String,
        val chatId: String,
        val chatKind: ChatKind,
        val createdAt: Long,
        val kind: MessageKind,
        val media: MediaRef,
        val originDeviceId: String,
    ) : Nutzlast

    data class MediaReviewState(val chatId: String, val messageId: String, val state: ReviewState) : Nutzlast

    /**
     * Member entry shared by ChatGroupInitialized, ChatGroupSnapshot and GroupMembersJoined; it is
     * not sent on its own.
     */
    data class MitgliedAngabe(
        val memberKind: GroupMemberKind,
        val memberId: String,
        val displayName: String,
    )

    data class TextMessage(
        val chatId: String,
        val messageId: String,
        val senderIdentityId: String,
        val senderRole: SenderRole,
        val sentAt: Long,
        val text: String,
    ) : Nutzlast

    /**
     * Keeps only the type string and no content, so a receiver can recognize the payload but has
     * nothing else to act on.
     */
    data class Unbekannt(val typ: String) : Nutzlast
}
