/*
 * Stores media reviews in media_review and a queue of decisions not yet sent in
 * media_decision_outbox, converting between table rows and MediaReview or AusstehendeEntscheidung
 * objects. Review queries select the fixed column list spalten and turn each cursor row into a
 * MediaReview through aus. List readers drop rows for which aus gives null. Writes build
 * ContentValues keyed by column name and hand them to the db helpers. Ending reviews and counting
 * ended ones go to Pruefungsende over db.alsSql(). Outbox rows are keyed by message and child, the
 * same pair that locates a review.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.protokoll.Medienverweis

/**
 * Medienprüfungen in `media_review` und die Outbox noch nicht übertragener
 * Entscheidungen in `media_decision_outbox`.
 */
internal class Medienpruefungen(private val db: Datenbank) {

    /** Spalten in fester Reihenfolge. */
    private val spalten = "message_id, child_id, chat_id, chat_kind, direction, state, " +
            "waiting_since, decided_by_identity_id, decided_by_display_name, decided_at, " +
            "decision_count, sender_identity_id, kind, media, media_availability, " +
            "created_at, ended_by_operation_id"

    /**
     * Reads by column index, so each index must match the position of its column in spalten: 0 is
     * message_id, 13 is media and 16 is ended_by_operation_id. Unknown names for chat kind,
     * message kind and availability fall back to Direct, Image and Loading. Direction and state
     * have no fallback, so valueOf throws IllegalArgumentException on an unknown name.
     */
    internal fun aus(c: Cursor): MediaReview? {
        // The media reference is parsed first. If Medienverweis.lies yields null, the whole row
        // becomes null instead of a review.
        val verweis = Medienverweis.lies(c.getString(13)) ?: return null
        return MediaReview(
            messageId = c.getString(0),
            childAccountId = c.getString(1),
            chatId = c.getString(2),
            chatKind = runCatching { ChatKind.valueOf(c.getString(3)) }
                .getOrDefault(ChatKind.Direct),
            direction = ReviewDirection.valueOf(c.getString(4)),
            state = ReviewState.valueOf(c.getString(5)),
            waitingSince = c.getLong(6),
            decidedByIdentityId = if (c.isNull(7)) null else c.getString(7),
            decidedByDisplayName = if (c.isNull(8)) null else c.getString(8),
            decidedAt = if (c.isNull(9)) null else c.getLong(9),
            decisionCount = c.getInt(10),
            senderIdentityId = c.getString(11),
            kind = runCatching { MessageKind.valueOf(c.getString(12)) }
                .getOrDefault(MessageKind.Image),
            media = verweis,
            mediaAvailability = runCatching { MediaAvailability.valueOf(c.getString(14)) }
                .getOrDefault(MediaAvailability.Loading),
            createdAt = c.getLong(15),
            endedByOperationId = if (c.isNull(16)) null else c.getString(16),
        )
    }

    /** Die Prüfung einer Nachricht für ein Kind, oder `null`. */
    fun pruefung(messageId: String, kindId: String): MediaReview? =
        db.liesEines(
            "SELECT $spalten FROM media_review WHERE message_id = ? AND child_id = ?",
            messageId, kindId,
        ) { aus(it) }

    /** Alle Prüfungen zu einer Nachricht. */
    fun pruefungenZu(messageId: String): List<MediaReview> =
        db.lies(
            "SELECT $spalten FROM media_review WHERE message_id = ?",
            messageId,
        ) { aus(it) }.filterNotNull()

    /**
     * Alle `Waiting`-Prüfungen der übergebenen Kinder, sortiert nach Wartebeginn,
     * Nachricht und Kind.
     */
    fun wartende(kinder: Collection<String>): List<MediaReview> {
        // Loads every waiting row and filters by child in memory afterwards, so the SQL order
        // survives the filter. An empty kinder collection gives an empty list.
        return db.lies(
            "SELECT $spalten FROM media_review " +
                "WHERE state = 'Waiting' ORDER BY waiting_since, message_id, child_id",
        ) { aus(it) }.filterNotNull()
            .filter { it.childAccountId in kinder }
    }

    /**
     * Counts by building the full filtered list, so the work grows with all waiting rows, not only
     * the matching ones.
     */
    fun anzahlWartend(kinder: Collection<String>): Int =
        wartende(kinder).size

    /** Legt eine Prüfung an. */
    fun legeAn(pruefung: MediaReview): Boolean =
        db.ergaenze(
            "media_review",
            ContentValues().apply {
                // Nullable fields such as the decider, decided_at and ended_by_operation_id are
                // put as null for undecided reviews and are stored as SQL NULL.
                put("message_id", pruefung.messageId)
                put("child_id", pruefung.childAccountId)
                put("chat_id", pruefung.chatId)
                put("chat_kind", pruefung.chatKind.name)
                put("direction", pruefung.direction.name)
                put("state", pruefung.state.name)
                put("waiting_since", pruefung.waitingSince)
                put("decided_by_identity_id", pruefung.decidedByIdentityId)
                put("decided_by_display_name", pruefung.decidedByDisplayName)
                put("decided_at", pruefung.decidedAt)
                put("decision_count", pruefung.decisionCount)
                put("sender_identity_id", pruefung.senderIdentityId)
                put("kind", pruefung.kind.name)
                // Encoded with Medienverweis.kodiere, the counterpart of the lies call that aus
                // applies to index 13. The media_id and media_sha columns below are not in
                // spalten, so this class writes them but never reads them back.
                put("media", Medienverweis.kodiere(pruefung.media))
                // Medien-ID und SHA zusätzlich als eigene Spalten.
                put("media_id", pruefung.media.mediaId)
                put("media_sha", pruefung.media.sha)
                put("media_availability", pruefung.mediaAvailability.name)
                put("created_at", pruefung.createdAt)
                put("ended_by_operation_id", pruefung.endedByOperationId)
            },
        )

    /**
     * Beendet die Prüfungen des Kindes in diesem Chat über [Pruefungsende] und
     * vermerkt dabei [operationId].
     */
    fun beende(kindId: String, chatId: String, operationId: String?): Int {
        // The returned count is whatever Pruefungsende.beende reports for this child and chat.
        return Pruefungsende.beende(db.alsSql(), kindId, chatId, operationId)
    }

    fun anzahlBeendet(operationId: String, kindId: String): Int {
        // Uses the same SQL handle as beende.
        return Pruefungsende.anzahl(db.alsSql(), operationId, kindId)
    }

    /** Setzt Stand, Entscheider, Zeitpunkt und Entscheidungszähler einer Prüfung. */
    fun setzeEntscheidung(
        messageId: String,
        kindId: String,
        stand: ReviewState,
        entscheiderKennung: String,
        entscheiderName: String,
        entschiedenAt: Long,
        zaehler: Int,
    ) {
        // Only the five decision columns change; chat, media and waiting_since keep their values.
        // The counter is stored exactly as passed and is not incremented here. The result of
        // aendere is discarded, so a missing message and child pair goes unreported.
        db.aendere(
            "media_review",
            ContentValues().apply {
                put("state", stand.name)
                put("decided_by_identity_id", entscheiderKennung)
                put("decided_by_display_name", entscheiderName)
                put("decided_at", entschiedenAt)
                put("decision_count", zaehler)
            },
            "message_id = ? AND child_id = ?",
            messageId, kindId,
        )
    }

    /** Die noch nicht übertragenen Entscheidungen, nach Entscheidungszeit sortiert. */
    fun ausstehend(): List<AusstehendeEntscheidung> =
        db.lies(
            "SELECT message_id, child_id, decision, decided_at, submission_id " +
                "FROM media_decision_outbox ORDER BY decided_at",
        ) {
            // The decision name is parsed without a fallback, so an unknown value throws. A NULL
            // submission_id is returned as null.
            AusstehendeEntscheidung(
                messageId = it.getString(0),
                childAccountId = it.getString(1),
                decision = ReviewState.valueOf(it.getString(2)),
                decidedAt = it.getLong(3),
                submissionId = if (it.isNull(4)) null else it.getString(4),
            )
        }

    /** Die ausstehende Entscheidung eines Mediums - oder `null`, wenn es keine gibt. */
    fun ausstehend(messageId: String, kindId: String): AusstehendeEntscheidung? =
        ausstehend().firstOrNull { it.messageId == messageId && it.childAccountId == kindId }

    /** Merkt eine Entscheidung in der Outbox vor. */
    fun merkeAusstehend(entscheidung: AusstehendeEntscheidung) {
        // Uses db.schreibe rather than the ergaenze helper used by legeAn. What happens to an
        // existing row for the same message and child depends on that helper.
        db.schreibe(
            "media_decision_outbox",
            ContentValues().apply {
                put("message_id", entscheidung.messageId)
                put("child_id", entscheidung.childAccountId)
                put("decision", entscheidung.decision.name)
                put("decided_at", entscheidung.decidedAt)
                put("submission_id", entscheidung.submissionId)
            },
        )
    }

    /** Entfernt eine Entscheidung aus der Outbox. */
    fun erledigeAusstehend(messageId: String, kindId: String) {
        // Deletes by the same message and child pair that ausstehend(messageId, kindId) searches
        // for.
        db.entferne(
            "media_decision_outbox",
            "message_id = ? AND child_id = ?",
            messageId, kindId,
        )
    }
}
