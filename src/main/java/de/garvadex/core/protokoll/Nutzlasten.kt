/*
 * Converts each Nutzlast to UTF-8 JSON and back. kodiere hands the payload to json, which builds
 * one JSONObject per subtype through o and f. The recursive wert then turns bytes, enums, lists,
 * maps and nested data types into JSON values. lies parses the text and dispatches on the type
 * string in aus, which uses small readers for nested objects and single fields. Any exception
 * raised while decoding, from a missing field to a bad enum name, makes lies return null for the
 * whole payload. The object keeps no state.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.Rules
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-Form jeder [Nutzlast]: ein Objekt mit der Art unter `type` und den Feldern unter ihren
 * Namen. Bytes reisen als Base64 ([Base64Text]), Aufzählungen als Name, Medien als
 * [Medienverweis].
 */
object Nutzlasten {

    /**
     * Encoding does not fail on content. For example, FeedInit with childAccountId k1 becomes an
     * object with the keys childAccountId and type (FeedInit), then its toString in UTF-8.
     */
    fun kodiere(nutzlast: Nutzlast): ByteArray = json(nutzlast).toString().toByteArray(Charsets.UTF_8)

    /**
     * Liest eine Nutzlast; `null`, wenn der Inhalt unlesbar ist. Eine unbekannte Art ergibt
     * [Nutzlast.Unbekannt].
     */
    fun lies(bytes: ByteArray): Nutzlast? = runCatching { aus(JSONObject(String(bytes, Charsets.UTF_8))) }.getOrNull()

    /**
     * Because this when has no else branch, adding a Nutzlast subtype does not compile until it
     * gets a branch here. Field names must match the keys read in aus, or the payload will not
     * read back. Re-encoding Nutzlast.Unbekannt writes only its type, so no other fields are
     * carried on.
     */
    private fun json(n: Nutzlast): JSONObject = when (n) {
        is Nutzlast.ChatGroupInitialized -> o("ChatGroupInitialized", "operationId" to n.operationId,
            "groupId" to n.groupId, "name" to n.name, "members" to n.members, "events" to n.events,
            "detailsRevision" to n.detailsRevision, "groupGuardians" to n.groupGuardians)
        is Nutzlast.ChatGroupSnapshot -> o("ChatGroupSnapshot", "groupId" to n.groupId, "name" to n.name,
            "members" to n.members, "detailsRevision" to n.detailsRevision, "groupGuardians" to n.groupGuardians)
        is Nutzlast.ChildContactSeparated -> o("ChildContactSeparated", "eventId" to n.eventId,
            "operationId" to n.operationId, "contactId" to n.contactId, "occurredAt" to n.occurredAt,
            "actorIdentityId" to n.actorIdentityId, "actorDisplayName" to n.actorDisplayName,
            "actorSigningPublicKey" to n.actorSigningPublicKey, "signature" to n.signature)
        is Nutzlast.ChildLeftNest -> o("ChildLeftNest", "operationId" to n.operationId,
            "childAccountId" to n.childAccountId)
        is Nutzlast.ChildLeftNestNotice -> o("ChildLeftNestNotice", "operationId" to n.operationId,
            "childAccountId" to n.childAccountId, "chatId" to n.chatId, "actorIdentityId" to n.actorIdentityId,
            "actorSigningPublicKey" to n.actorSigningPublicKey, "signature" to n.signature)
        is Nutzlast.ChildStateSnapshot -> o("ChildStateSnapshot", "childAccountId" to n.childAccountId,
            "childName" to n.childName, "rules" to n.rules, "stateRevision" to n.stateRevision,
            "guardianContacts" to n.guardianContacts, "profiles" to n.profiles)
        // saveToDeviceBekannt is not sent: the receiver derives it from the rules object.
        is Nutzlast.ChildStateUpdate -> o("ChildStateUpdate", "changeId" to n.changeId,
            "baseStateRevision" to n.baseStateRevision, "childName" to n.childName, "rules" to n.rules,
            "guardianContact" to n.guardianContact)
        is Nutzlast.ContactInit -> o("ContactInit", "childAId" to n.childAId, "childAName" to n.childAName,
            "childBId" to n.childBId, "childBName" to n.childBName)
        is Nutzlast.DeliveryReceipt -> o("DeliveryReceipt", "chatId" to n.chatId, "messageId" to n.messageId,
            "deliveredAt" to n.deliveredAt)
        is Nutzlast.DeviceVersion -> o("DeviceVersion", "deviceId" to n.deviceId,
            "installationId" to n.installationId, "versionCode" to n.versionCode,
            "versionName" to n.versionName, "reportedAt" to n.reportedAt)
        is Nutzlast.FeedEvent -> o("FeedEvent", "eventId" to n.eventId, "eventKind" to n.eventKind,
            "childAccountId" to n.childAccountId, "occurredAt" to n.occurredAt,
            "actorIdentityId" to n.actorIdentityId, "actorDisplayName" to n.actorDisplayName,
            "subjectId" to n.subjectId, "details" to n.details)
        is Nutzlast.FeedInit -> o("FeedInit", "childAccountId" to n.childAccountId)
        is Nutzlast.GroupDetailsChanged -> o("GroupDetailsChanged", "operationId" to n.operationId,
            "groupId" to n.groupId, "change" to n.change, "detailsRevision" to n.detailsRevision,
            "name" to n.name, "groupGuardians" to n.groupGuardians, "subjectIdentityId" to n.subjectIdentityId,
            "subjectDisplayName" to n.subjectDisplayName, "actorIdentityId" to n.actorIdentityId,
            "actorDisplayName" to n.actorDisplayName, "actorSigningPublicKey" to n.actorSigningPublicKey,
            "signature" to n.signature)
        is Nutzlast.GroupMemberLeft -> o("GroupMemberLeft", "operationId" to n.operationId,
            "groupId" to n.groupId, "memberKind" to n.memberKind, "memberId" to n.memberId,
            "memberDisplayName" to n.memberDisplayName)
        is Nutzlast.GroupMemberLeftNest -> o("GroupMemberLeftNest", "operationId" to n.operationId,
            "groupId" to n.groupId, "childAccountId" to n.childAccountId)
        is Nutzlast.GroupMemberRemoved -> o("GroupMemberRemoved", "operationId" to n.operationId,
            "groupId" to n.groupId, "memberKind" to n.memberKind, "memberId" to n.memberId,
            "memberDisplayName" to n.memberDisplayName, "actorIdentityId" to n.actorIdentityId,
            "actorDisplayName" to n.actorDisplayName, "actorSigningPublicKey" to n.actorSigningPublicKey,
            "signature" to n.signature)
        is Nutzlast.GroupMembersJoined -> o("GroupMembersJoined", "operationId" to n.operationId,
            "groupId" to n.groupId, "members" to n.members, "joinedAt" to n.joinedAt)
        is Nutzlast.GroupTextMessage -> o("GroupTextMessage", "chatId" to n.chatId, "messageId" to n.messageId,
            "senderIdentityId" to n.senderIdentityId, "senderRole" to n.senderRole,
            "senderDisplayName" to n.senderDisplayName, "sentAt" to n.sentAt, "text" to n.text)
        is Nutzlast.GuardianDisplayNameChanged -> o("GuardianDisplayNameChanged", "operationId" to n.operationId,
            "groupId" to n.groupId, "identityId" to n.identityId, "previousDisplayName" to n.previousDisplayName,
            "displayName" to n.displayName, "changedAt" to n.changedAt)
        is Nutzlast.GuardianLeft -> o("GuardianLeft", "eventId" to n.eventId, "operationId" to n.operationId,
            "childAccountId" to n.childAccountId, "chatId" to n.chatId, "actorIdentityId" to n.actorIdentityId,
            "actorDisplayName" to n.actorDisplayName, "actorSigningPublicKey" to n.actorSigningPublicKey,
            "signature" to n.signature)
        is Nutzlast.MediaDecision -> o("MediaDecision", "messageId" to n.messageId, "chatId" to n.chatId,
            "direction" to n.direction, "decision" to n.decision, "decidedAt" to n.decidedAt)
        is Nutzlast.MediaMessage -> o("MediaMessage", "chatId" to n.chatId, "messageId" to n.messageId,
            "senderIdentityId" to n.senderIdentityId, "senderRole" to n.senderRole, "sentAt" to n.sentAt,
            "createdAt" to n.createdAt, "kind" to n.kind, "media" to n.media,
            "senderDisplayName" to n.senderDisplayName)
        is Nutzlast.MediaReviewRequest -> o("MediaReviewRequest", "messageId" to n.messageId,
            "chatId" to n.chatId, "chatKind" to n.chatKind, "createdAt" to n.createdAt, "kind" to n.kind,
            "media" to n.media, "originDeviceId" to n.originDeviceId)
        is Nutzlast.MediaReviewState -> o("MediaReviewState", "chatId" to n.chatId, "messageId" to n.messageId,
            "state" to n.state)
        is Nutzlast.TextMessage -> o("TextMessage", "chatId" to n.chatId, "messageId" to n.messageId,
            "senderIdentityId" to n.senderIdentityId, "senderRole" to n.senderRole, "sentAt" to n.sentAt,
            "text" to n.text)
        is Nutzlast.Unbekannt -> o(n.typ)
    }

    // Null values are left out; lies reads a missing field as null.
    private fun o(typ: String, vararg felder: Pair<String, Any?>): JSONObject = f(*felder).put("type", typ)

    /**
     * Each value passes through wert before it is stored. Because org.json drops a key whose value
     * is null, absent optional fields simply do not appear. f is also used for nested
     * GuardianContact objects, so their null fields are left out too.
     */
    private fun f(vararg felder: Pair<String, Any?>): JSONObject =
        JSONObject().apply { felder.forEach { (k, v) -> put(k, wert(v)) } }

    /**
     * Branch order decides the JSON form. ByteArray becomes a Base64 string, an enum its name, and
     * a List a JSONArray whose elements go through wert again, so a list of MitgliedAngabe becomes
     * an array of objects. Map keys are turned into strings, but Map values are put as they are,
     * without wert; FeedEvent reads its details back with getString. Nested data types are written
     * with the keys their readers below expect. Strings, numbers and booleans fall through to else
     * unchanged.
     */
    private fun wert(v: Any?): Any? = when (v) {
        is ByteArray -> Base64Text.kodiere(v)
        is Enum<*> -> v.name
        is List<*> -> JSONArray().apply { v.forEach { put(wert(it)) } }
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, w) -> put(k.toString(), w) } }
        is MediaRef -> Medienverweis.json(v)
        is Rules -> JSONObject().put("readAlong", v.readAlong).put("mediaControl", v.mediaControl)
            .put("sendImagesAndVideos", v.sendImagesAndVideos.name).put("sendVoice", v.sendVoice.name)
            .put("saveToDevice", v.saveToDevice)
        is GuardianContact -> f("identityId" to v.identityId, "displayName" to v.displayName,
            "chatId" to v.chatId, "guardianshipId" to v.guardianshipId, "identityDisplayName" to v.identityDisplayName,
            "state" to v.state, "endedAt" to v.endedAt, "endedOperationId" to v.endedOperationId,
            "endedSequence" to v.endedSequence)
        is ChildProfileRef -> JSONObject().put("identityId", v.identityId).put("deviceId", v.deviceId)
            .put("pairedAt", v.pairedAt)
        is Nutzlast.MitgliedAngabe -> JSONObject().put("memberKind", v.memberKind.name).put("memberId", v.memberId)
            .put("displayName", v.displayName)
        is Nutzlast.EreignisAngabe -> JSONObject().put("id", v.id).put("kind", v.kind)
            .put("memberKind", v.memberKind.name).put("memberId", v.memberId).put("displayName", v.displayName)
            .put("order", v.order)
        is Nutzlast.GruppenGuardianAngabe -> JSONObject().put("identityId", v.identityId)
            .put("displayName", v.displayName)
        else -> v
    }

    // A missing required field or a wrong type throws, and lies turns that into null.
    private fun aus(j: JSONObject): Nutzlast = when (val typ = j.getString("type")) {
        "ChatGroupInitialized" -> Nutzlast.ChatGroupInitialized(j.s("operationId"), j.s("groupId"), j.s("name"),
            j.liste("members", ::mitglied), j.liste("events", ::ereignis), j.optLong("detailsRevision"),
            j.optJSONArray("groupGuardians")?.let { j.liste("groupGuardians", ::guardian) })
        "ChatGroupSnapshot" -> Nutzlast.ChatGroupSnapshot(j.s("groupId"), j.s("name"), j.liste("members", ::mitglied),
            j.optLong("detailsRevision"), j.optJSONArray("groupGuardians")?.let { j.liste("groupGuardians", ::guardian) })
        "ChildContactSeparated" -> Nutzlast.ChildContactSeparated(j.s("eventId"), j.s("operationId"),
            j.s("contactId"), j.getLong("occurredAt"), j.s("actorIdentityId"), j.s("actorDisplayName"),
            j.b("actorSigningPublicKey"), j.b("signature"))
        "ChildLeftNest" -> Nutzlast.ChildLeftNest(j.s("operationId"), j.s("childAccountId"))
        "ChildLeftNestNotice" -> Nutzlast.ChildLeftNestNotice(j.s("operationId"), j.s("childAccountId"),
            j.s("chatId"), j.s("actorIdentityId"), j.b("actorSigningPublicKey"), j.b("signature"))
        "ChildStateSnapshot" -> Nutzlast.ChildStateSnapshot(j.s("childAccountId"), j.s("childName"),
            regeln(j.getJSONObject("rules")), j.getLong("stateRevision"), j.liste("guardianContacts", ::kontakt),
            j.liste("profiles") { ChildProfileRef(it.s("identityId"), it.s("deviceId"), it.getLong("pairedAt")) })
        "ChildStateUpdate" -> Nutzlast.ChildStateUpdate(j.s("changeId"), j.getLong("baseStateRevision"),
            j.sn("childName"), j.optJSONObject("rules")?.let(::regeln), j.optJSONObject("guardianContact")?.let(::kontakt),
            // Rules from a sender without saveToDevice keep the receiver's value.
            j.optJSONObject("rules")?.has("saveToDevice") ?: true)
        "ContactInit" -> Nutzlast.ContactInit(j.s("childAId"), j.s("childAName"), j.s("childBId"), j.s("childBName"))
        "DeliveryReceipt" -> Nutzlast.DeliveryReceipt(j.s("chatId"), j.s("messageId"), j.getLong("deliveredAt"))
        "DeviceVersion" -> Nutzlast.DeviceVersion(j.s("deviceId"), j.s("installationId"), j.getInt("versionCode"),
            j.s("versionName"), j.getLong("reportedAt"))
        "FeedEvent" -> Nutzlast.FeedEvent(j.s("eventId"), j.s("eventKind"), j.s("childAccountId"),
            j.getLong("occurredAt"), j.s("actorIdentityId"), j.s("actorDisplayName"), j.sn("subjectId"),
            j.getJSONObject("details").let { d -> d.keys().asSequence().associateWith { d.getString(it) } })
        "FeedInit" -> Nutzlast.FeedInit(j.s("childAccountId"))
        "GroupDetailsChanged" -> Nutzlast.GroupDetailsChanged(j.s("operationId"), j.s("groupId"), j.s("change"),
            j.getLong("detailsRevision"), j.s("name"), j.liste("groupGuardians", ::guardian), j.sn("subjectIdentityId"),
            j.sn("subjectDisplayName"), j.s("actorIdentityId"), j.s("actorDisplayName"),
            j.b("actorSigningPublicKey"), j.b("signature"))
        "GroupMemberLeft" -> Nutzlast.GroupMemberLeft(j.s("operationId"), j.s("groupId"), enumValueOf(j.s("memberKind")),
            j.s("memberId"), j.s("memberDisplayName"))
        "GroupMemberLeftNest" -> Nutzlast.GroupMemberLeftNest(j.s("operationId"), j.s("groupId"), j.s("childAccountId"))
        "GroupMemberRemoved" -> Nutzlast.GroupMemberRemoved(j.s("operationId"), j.s("groupId"),
            enumValueOf(j.s("memberKind")), j.s("memberId"), j.s("memberDisplayName"), j.s("actorIdentityId"),
            j.s("actorDisplayName"), j.b("actorSigningPublicKey"), j.b("signature"))
        "GroupMembersJoined" -> Nutzlast.GroupMembersJoined(j.s("operationId"), j.s("groupId"),
            j.liste("members", ::mitglied), j.getLong("joinedAt"))
        "GroupTextMessage" -> Nutzlast.GroupTextMessage(j.s("chatId"), j.s("messageId"), j.s("senderIdentityId"),
            enumValueOf(j.s("senderRole")), j.s("senderDisplayName"), j.getLong("sentAt"), j.s("text"))
        "GuardianDisplayNameChanged" -> Nutzlast.GuardianDisplayNameChanged(j.s("operationId"), j.s("groupId"),
            j.s("identityId"), j.s("previousDisplayName"), j.s("displayName"), j.getLong("changedAt"))
        "GuardianLeft" -> Nutzlast.GuardianLeft(j.s("eventId"), j.s("operationId"), j.s("childAccountId"),
            j.s("chatId"), j.s("actorIdentityId"), j.s("actorDisplayName"), j.b("actorSigningPublicKey"),
            j.b("signature"))
        "MediaDecision" -> Nutzlast.MediaDecision(j.s("messageId"), j.s("chatId"), enumValueOf(j.s("direction")),
            enumValueOf(j.s("decision")), j.getLong("decidedAt"))
        "MediaMessage" -> Nutzlast.MediaMessage(j.s("chatId"), j.s("messageId"), j.s("senderIdentityId"),
            enumValueOf(j.s("senderRole")), j.getLong("sentAt"), j.getLong("createdAt"), enumValueOf(j.s("kind")),
            j.medium(), j.sn("senderDisplayName"))
        "MediaReviewRequest" -> Nutzlast.MediaReviewRequest(j.s("messageId"), j.s("chatId"),
            enumValueOf(j.s("chatKind")), j.getLong("createdAt"), enumValueOf(j.s("kind")), j.medium(),
            j.s("originDeviceId"))
        "MediaReviewState" -> Nutzlast.MediaReviewState(j.s("chatId"), j.s("messageId"), enumValueOf(j.s("state")))
        "TextMessage" -> Nutzlast.TextMessage(j.s("chatId"), j.s("messageId"), j.s("senderIdentityId"),
            enumValueOf(j.s("senderRole")), j.getLong("sentAt"), j.s("text"))
        else -> Nutzlast.Unbekannt(typ)
    }

    /**
     * memberKind must name an existing enum constant. Any other name makes enumValueOf throw, and
     * lies then returns null for the entire payload, not just this member.
     */
    private fun mitglied(j: JSONObject) = Nutzlast.MitgliedAngabe(enumValueOf(j.s("memberKind")), j.s("memberId"),
        j.s("displayName"))

    /**
     * order must be readable as an int, and the other four fields are required strings. The same
     * enum rule as in mitglied applies to memberKind.
     */
    private fun ereignis(j: JSONObject) = Nutzlast.EreignisAngabe(j.s("id"), j.s("kind"),
        enumValueOf(j.s("memberKind")), j.s("memberId"), j.s("displayName"), j.getInt("order"))

    /**
     * Both fields are required. A missing key throws and fails the surrounding payload.
     */
    private fun guardian(j: JSONObject) = Nutzlast.GruppenGuardianAngabe(j.s("identityId"), j.s("displayName"))

    /**
     * readAlong, mediaControl and both send settings are required. saveToDevice is read with
     * optBoolean, so a rules object without it yields false. For ChildStateUpdate, aus separately
     * records whether the key was present, so the receiver can tell this default from a sent
     * false.
     */
    private fun regeln(j: JSONObject) = Rules(j.getBoolean("readAlong"), j.getBoolean("mediaControl"),
        enumValueOf(j.s("sendImagesAndVideos")), enumValueOf(j.s("sendVoice")), j.optBoolean("saveToDevice"))

    /**
     * Only identityId, displayName and chatId are required. guardianshipId and identityDisplayName
     * fall back to optString's empty string, and state falls back to GuardianContact.AKTIV.
     * endedAt and endedSequence become null when they are missing or JSON null, which matches the
     * encoding, where f leaves null fields out; they are read with getLong otherwise.
     */
    private fun kontakt(j: JSONObject) = GuardianContact(j.s("identityId"), j.s("displayName"), j.s("chatId"),
        j.optString("guardianshipId"), j.optString("identityDisplayName"), j.optString("state", GuardianContact.AKTIV),
        if (j.isNull("endedAt")) null else j.getLong("endedAt"), j.sn("endedOperationId"),
        if (j.isNull("endedSequence")) null else j.getLong("endedSequence"))

    /**
     * Throws when the key is missing, so every field read with s is mandatory for its payload.
     */
    private fun JSONObject.s(k: String): String = getString(k)

    /**
     * Returns null for both a missing key and an explicit JSON null, and only otherwise calls
     * getString. This is the reader for optional string fields, the counterpart to f omitting
     * nulls.
     */
    private fun JSONObject.sn(k: String): String? = if (isNull(k)) null else getString(k)

    /**
     * Reverses the ByteArray branch of wert. A missing key, or a failure inside Base64Text.lies,
     * propagates and makes lies return null.
     */
    private fun JSONObject.b(k: String): ByteArray = Base64Text.lies(getString(k))

    /**
     * A media object that Medienverweis.lies cannot read is turned into an exception by error, so
     * the payload fails as a whole instead of carrying a missing media reference.
     */
    private fun JSONObject.medium(): MediaRef = Medienverweis.lies(getJSONObject("media")) ?: error("media")

    /**
     * The array is required, and every element must be a JSONObject; elements are mapped in index
     * order. An empty array yields an empty list, while a missing key throws. That is why aus
     * checks optJSONArray first for the optional groupGuardians of ChatGroupInitialized and
     * ChatGroupSnapshot, giving null there when the array is absent.
     */
    private fun <T> JSONObject.liste(k: String, f: (JSONObject) -> T): List<T> =
        getJSONArray(k).let { a -> List(a.length()) { f(a.getJSONObject(it)) } }
}
