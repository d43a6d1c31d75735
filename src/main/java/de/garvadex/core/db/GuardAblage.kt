/*
 * Stores chat messages, open outgoing submissions and open receipts in SQLite tables, using
 * extension functions on Datenbank. Message reads select the fixed column list NACHRICHT_SPALTEN
 * and turn each cursor row into a Message via alsNachricht, so that list and the index positions
 * there must stay in step. setzeNachricht first reads the stored review_requested flag and writes
 * it back with the new row, so saving a message again keeps a flag set by merkeFreigabeErbeten.
 * Submissions and receipts are keyed by chat_id and message_id, and the matching erledige
 * functions delete them.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.protokoll.Medienverweis

/**
 * The order of these columns fixes the cursor indexes 0 to 17 used in alsNachricht, so adding or
 * reordering a column means changing both. review_requested, media_id and media_sha are written by
 * setzeNachricht but are not in this list, so they never reach a Message.
 */
private const val NACHRICHT_SPALTEN =
    "id, chat_id, chat_kind, sender_identity_id, sender_role, sent_at, text, state, " +
        "delivered_at, accepted_sequence, kind, media, media_availability, created_at, " +
        "review, peer_review, origin_device_id, is_new"

/** Chronologisch. */
fun Datenbank.nachrichten(chatId: String): List<Message> = lies(
    "SELECT $NACHRICHT_SPALTEN FROM message WHERE chat_id = ? ORDER BY sent_at, id", chatId,
    abbildung = ::alsNachricht,
)

/**
 * Looks the message up by the pair of chat and id, and gives null when no row matches.
 */
fun Datenbank.nachricht(chatId: String, id: String): Message? = liesEines(
    "SELECT $NACHRICHT_SPALTEN FROM message WHERE chat_id = ? AND id = ?", chatId, id,
    abbildung = ::alsNachricht,
)

/** Die als neu markierten Nachrichten des Chats, chronologisch. */
fun Datenbank.neueNachrichten(chatId: String): List<Message> = lies(
    "SELECT $NACHRICHT_SPALTEN FROM message WHERE chat_id = ? AND is_new = 1 ORDER BY sent_at, id", chatId,
    abbildung = ::alsNachricht,
)

/** Nachrichten im Zustand Pending, chronologisch. */
fun Datenbank.wartende(): List<Message> = lies(
    "SELECT $NACHRICHT_SPALTEN FROM message WHERE state = 'Pending' ORDER BY sent_at, id",
    abbildung = ::alsNachricht,
)

/**
 * Speichert eine Nachricht; ein bereits vermerkter Wert von review_requested
 * bleibt dabei erhalten.
 */
fun Datenbank.setzeNachricht(message: Message) {
    // On the first save there is no row yet, so the elvis falls back to 0. If an earlier
    // merkeFreigabeErbeten stored 1, that 1 is read here and kept.
    val freigabeErbeten = liesEines(
        "SELECT review_requested FROM message WHERE chat_id = ? AND id = ?",
        message.chatId, message.id,
    ) { it.getInt(0) } ?: 0
    val werte = ContentValues().apply {
        put("id", message.id)
        put("chat_id", message.chatId)
        put("chat_kind", message.chatKind.name)
        put("sender_identity_id", message.senderIdentityId)
        put("sender_role", message.senderRole.name)
        put("sent_at", message.sentAt)
        put("text", message.text)
        put("state", message.state.name)
        put("delivered_at", message.deliveredAt)
        put("accepted_sequence", message.acceptedSequence)
        put("kind", message.kind.name)
        // Besides the encoded reference, the media id and hash are stored in their own columns.
        // takeIf turns a blank mediaId into NULL rather than an empty string.
        message.media?.let { media ->
            put("media", Medienverweis.kodiere(media))
            put("media_id", media.mediaId.takeIf(String::isNotBlank))
            put("media_sha", media.sha)
        } ?: run {
            // Explicit nulls clear media values that an earlier save of the same message may have
            // left behind.
            putNull("media")
            putNull("media_id")
            putNull("media_sha")
        }
        put("media_availability", message.mediaAvailability?.name)
        put("created_at", message.createdAt)
        put("review", message.review?.name)
        put("peer_review", message.peerReview?.name)
        put("origin_device_id", message.originDeviceId)
        // Writes back the value read above, because Message carries no such field.
        put("review_requested", freigabeErbeten)
        put("is_new", if (message.isNew) 1 else 0)
    }
    schreibe("message", werte)
}

/** Ob für die Nachricht eine Freigabe erbeten wurde. */
fun Datenbank.freigabeErbeten(chatId: String, id: String): Boolean =
    liesEines(
        "SELECT review_requested FROM message WHERE chat_id = ? AND id = ?", chatId, id,
    ) { it.getInt(0) != 0 } ?: false

/**
 * Only sets the flag on a message row that already exists. If the message has not been stored yet,
 * the update matches nothing.
 */
fun Datenbank.merkeFreigabeErbeten(chatId: String, id: String) {
    aendere(
        "message", ContentValues().apply { put("review_requested", 1) }, "chat_id = ? AND id = ?",
        chatId, id,
    )
}

/**
 * Liest eine Zeile in der Spaltenfolge von NACHRICHT_SPALTEN; unbekannte Enum-Werte
 * fallen auf Vorgaben bzw. null zurück.
 */
private fun alsNachricht(c: Cursor): Message = Message(
    id = c.getString(0),
    chatId = c.getString(1),
    chatKind = runCatching { enumValueOf<ChatKind>(c.getString(2)) }.getOrDefault(ChatKind.Direct),
    senderIdentityId = c.getString(3),
    senderRole = enumValueOf<SenderRole>(c.getString(4)),
    sentAt = c.getLong(5),
    text = c.getString(6),
    state = enumValueOf<MessageState>(c.getString(7)),
    deliveredAt = if (c.isNull(8)) null else c.getLong(8),
    acceptedSequence = if (c.isNull(9)) null else c.getLong(9),
    kind = runCatching { enumValueOf<MessageKind>(c.getString(10)) }.getOrDefault(MessageKind.Text),
    media = if (c.isNull(11)) null else Medienverweis.lies(c.getString(11)),
    mediaAvailability = if (c.isNull(12)) null else {
        // An unknown availability name becomes null instead of throwing. senderRole and state use
        // enumValueOf with no fallback, so an unknown name there throws IllegalArgumentException.
        // A NULL created_at falls back to sent_at from column 5.
        runCatching { enumValueOf<MediaAvailability>(c.getString(12)) }.getOrNull()
    },
    createdAt = if (c.isNull(13)) c.getLong(5) else c.getLong(13),
    review = if (c.isNull(14)) null else runCatching { enumValueOf<ReviewState>(c.getString(14)) }.getOrNull(),
    peerReview = if (c.isNull(15)) null else runCatching { enumValueOf<ReviewState>(c.getString(15)) }.getOrNull(),
    originDeviceId = if (c.isNull(16)) null else c.getString(16),
    isNew = c.getInt(17) != 0,
)

// ---- Guard: offene Einreichungen ----

/** Submission-ID der offenen Einreichung zu einer Nachricht, falls vorhanden. */
fun Datenbank.offeneEinreichung(chatId: String, messageId: String): String? =
    liesEines(
        "SELECT submission_id FROM outgoing_submission WHERE chat_id = ? AND message_id = ?",
        chatId, messageId,
    ) { it.getString(0) }

/** Merkt eine Einreichung. */
fun Datenbank.merkeEinreichung(chatId: String, messageId: String, submissionId: String) {
    // offeneEinreichung returns this submission id for the chat and message until
    // erledigeEinreichung deletes the row.
    schreibe(
        "outgoing_submission",
        ContentValues().apply {
            put("chat_id", chatId)
            put("message_id", messageId)
            put("submission_id", submissionId)
        },
    )
}

/** Entfernt eine Einreichung. */
fun Datenbank.erledigeEinreichung(chatId: String, messageId: String) {
    // Once the row is deleted, offeneEinreichung returns null for this message.
    entferne("outgoing_submission", "chat_id = ? AND message_id = ?", chatId, messageId)
}

// ---- Offene Empfangsbestätigungen ----

/** Merkt eine offene Empfangsbestätigung. */
fun Datenbank.merkeBestaetigung(bestaetigung: OffeneBestaetigung) {
    // bestaetigt_at is the sort key that offeneBestaetigungen uses to return receipts oldest
    // first.
    schreibe(
        "pending_receipt",
        ContentValues().apply {
            put("chat_id", bestaetigung.chatId)
            put("message_id", bestaetigung.messageId)
            put("group_id", bestaetigung.groupId)
            put("bestaetigt_at", bestaetigung.bestaetigtAt)
        },
    )
}

/** Alle offenen Empfangsbestätigungen, ältere zuerst. */
fun Datenbank.offeneBestaetigungen(): List<OffeneBestaetigung> = lies(
    "SELECT chat_id, message_id, group_id, bestaetigt_at FROM pending_receipt " +
        "ORDER BY bestaetigt_at",
) {
    // Indexes 0 to 3 follow the column order of the SELECT above.
    OffeneBestaetigung(
        chatId = it.getString(0),
        messageId = it.getString(1),
        groupId = it.getString(2),
        bestaetigtAt = it.getLong(3),
    )
}

/** Entfernt eine offene Empfangsbestätigung. */
fun Datenbank.erledigeBestaetigung(chatId: String, messageId: String) {
    // Matches on chat and message only, so group_id plays no part in which rows are deleted.
    entferne(
        "pending_receipt", "chat_id = ? AND message_id = ?", chatId, messageId,
    )
}
