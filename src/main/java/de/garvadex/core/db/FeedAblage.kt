/*
 * Keeps the local copy of each child's shared feed in five tables: received entries, a per-child
 * sequence cursor, an outbox of this device's own events, entries prepared per plan, and an end
 * marker. Writes that belong together run in one db.imBlock call: an entry with its cursor
 * advance, an entry with the removal of its outbox job or preparation, and the clearing of a
 * child. eintragen is the common write path, and erledige and uebernimmVorbereitet call it inside
 * their own block. Reads decode rows into FeedEntry or FeedAuftrag values, with details kept as
 * JSON text. FEED_TABELLEN holds the matching schema.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor
import de.garvadex.core.daten.FeedEntry
import org.json.JSONObject

/**
 * Ablage des geteilten Feeds: Einträge, Sichtzeiger, der Ausgang und die Vormerkungen.
 */
class FeedAblage(
    private val db: Datenbank,
) {

    /**
     * Eintragen; true, wenn das Ereignis neu war. Der Sichtzeiger zieht im selben Block
     * mit, wird aber nie zurückgedreht. `markiereNeu` setzt den Eintrag auf neu.
     */
    fun eintragen(eintrag: FeedEntry, markiereNeu: Boolean = false): Boolean = db.imBlock {
        // The result of ergaenze is returned as `neu`. (event_id, child_id) is the table's primary
        // key, so a second delivery of the same event for the same child adds no row.
        val neu = db.ergaenze("feed_entry", ContentValues().apply {
            put("event_id", eintrag.eventId)
            put("child_id", eintrag.childAccountId)
            put("event_kind", eintrag.eventKind)
            put("occurred_at", eintrag.occurredAt)
            put("sequence", eintrag.sequence)
            put("actor_identity_id", eintrag.actorIdentityId)
            put("actor_display_name", eintrag.actorDisplayName)
            put("subject_id", eintrag.subjectId)
            // The details map is stored as JSON object text, and alsEintrag parses it back with
            // every value read as a string.
            put("details", JSONObject(eintrag.details).toString())
            put("is_new", if (markiereNeu) 1 else 0)
        })
        // The condition `last_sequence < ?` only moves the cursor forward. With a cursor at 12, an
        // entry with sequence 9 leaves it at 12 and an entry with 15 sets it to 15. If the child
        // has no feed_cursor row, nothing changes, because only sichtOeffnen creates that row.
        db.aendere(
            "feed_cursor",
            ContentValues().apply { put("last_sequence", eintrag.sequence) },
            "child_id = ? AND last_sequence < ?",
            eintrag.childAccountId,
            eintrag.sequence,
        )
        neu
    }

    /**
     * Die Vorgangskennung (event_id bis zum ersten ':') des Trennungseintrags, der zu
     * diesem Kontakt dieses Kindes gehört; null, wenn es keinen gibt.
     */
    fun trennungsvorgang(childId: String, contactId: String): String? =
        db.lies(
            "SELECT event_id, details FROM feed_entry WHERE child_id = ? AND event_kind = ?",
            childId,
            "ContactSeparated",
        ) { it.getString(0) to runCatching { JSONObject(it.getString(1)).optString("contactId") }.getOrDefault("") }
            .firstOrNull { it.second == contactId }?.first?.substringBefore(':')

    /** Ist dieses Ereignis zu diesem Kind schon eingetragen? */
    fun kennt(eventId: String, childId: String): Boolean = db.liesEines(
        "SELECT event_id FROM feed_entry WHERE event_id = ? AND child_id = ?",
        eventId,
        childId,
    ) { it.getString(0) } != null

    /** Die neuesten Einträge über alle angegebenen Kinder hinweg, höchstens `anzahl`. */
    fun eintraege(kinderIds: Collection<String>, anzahl: Int): List<FeedEntry> {
        // Returns without querying for an empty child list or a non-positive count.
        if (kinderIds.isEmpty() || anzahl <= 0) return emptyList()
        // Builds one placeholder per child id, so three ids give "?,?,?". The spread array below
        // binds the ids to them, and only the Int anzahl is spliced into the text.
        val ids = kinderIds.joinToString(",") { "?" }
        // Puts the newest occurred_at first. Ties are broken by child id, then by higher sequence,
        // then by event id, so equal timestamps still come back in a fixed order. The leading
        // columns match the ix_feed_entry_order index.
        return db.lies(
            """
            SELECT event_id, child_id, event_kind, occurred_at, sequence, actor_identity_id, actor_display_name, subject_id, details
            FROM feed_entry WHERE child_id IN ($ids)
            ORDER BY occurred_at DESC, child_id ASC, sequence DESC, event_id ASC
            LIMIT $anzahl
            """,
            *kinderIds.toTypedArray(),
        ) { alsEintrag(it) }
    }

    /** Die als neu markierten Einträge, älteste zuerst. */
    fun neue(kinderIds: Collection<String>): List<FeedEntry> {
        // Returns oldest first, the reverse of eintraege, and has no limit.
        if (kinderIds.isEmpty()) return emptyList()
        val ids = kinderIds.joinToString(",") { "?" }
        return db.lies(
            """
            SELECT event_id, child_id, event_kind, occurred_at, sequence, actor_identity_id, actor_display_name, subject_id, details
            FROM feed_entry WHERE is_new = 1 AND child_id IN ($ids)
            ORDER BY occurred_at ASC, child_id ASC, sequence ASC, event_id ASC
            """,
            *kinderIds.toTypedArray(),
        ) { alsEintrag(it) }
    }

    /**
     * Column positions follow the SELECT list shared by eintraege and neue, so reordering either
     * query's columns means changing this mapping too.
     */
    private fun alsEintrag(c: Cursor) = FeedEntry(
        eventId = c.getString(0),
        childAccountId = c.getString(1),
        eventKind = c.getString(2),
        occurredAt = c.getLong(3),
        sequence = c.getLong(4),
        actorIdentityId = c.getString(5),
        actorDisplayName = c.getString(6),
        subjectId = if (c.isNull(7)) null else c.getString(7),
        details = runCatching {
            val details = JSONObject(c.getString(8))
            details.keys().asSequence().associateWith { details.optString(it) }
        }.getOrDefault(emptyMap()),
    )

    /**
     * Sicht auf ein Kind öffnen. Gleiche Gruppe behält ihren Zeiger; eine andere Gruppe
     * beginnt neu bei null, mit `seit` als Beginn des Zugriffs.
     */
    fun sichtOeffnen(childId: String, groupId: String, seit: Long) {
        // Returns null when the child has no cursor row yet. In that case the comparison below
        // fails and a row is written.
        val aktuelle = db.liesEines(
            "SELECT group_id FROM feed_cursor WHERE child_id = ?",
            childId,
        ) { it.getString(0) }
        // Reopening the same group keeps both last_sequence and access_since unchanged, so
        // repeated calls have no effect.
        if (aktuelle == groupId) return
        // A new group starts at sequence 0, so eintragen's forward-only update accepts the first
        // positive sequence it brings.
        db.schreibe("feed_cursor", ContentValues().apply {
            put("child_id", childId)
            put("group_id", groupId)
            put("last_sequence", 0)
            put("access_since", seit)
        })
    }

    /**
     * The payload is stored as UTF-8 text, and ausgang turns it back into bytes the same way. The
     * result of ergaenze is not used here.
     */
    fun vormerken(eventId: String, childId: String, nutzlast: ByteArray, jetzt: Long) {
        db.ergaenze("feed_ausgang", ContentValues().apply {
            put("event_id", eventId)
            put("child_id", childId)
            put("nutzlast", String(nutzlast, Charsets.UTF_8))
            put("created_at", jetzt)
        })
    }

    /**
     * Returns jobs in creation order, with event_id breaking ties. submissionId is null until
     * merkeEinreichung stores one.
     */
    fun ausgang(): List<FeedAuftrag> = db.lies(
        "SELECT event_id, child_id, nutzlast, submission_id FROM feed_ausgang ORDER BY created_at, event_id",
    ) {
        FeedAuftrag(it.getString(0), it.getString(1), it.getString(2).toByteArray(Charsets.UTF_8), if (it.isNull(3)) null else it.getString(3))
    }

    /** Die Einreichungskennung zu einem Auftrag im Ausgang ablegen. */
    fun merkeEinreichung(eventId: String, childId: String, submissionId: String?) {
        // Passing null clears a previously stored submission id for this job.
        db.aendere(
            "feed_ausgang",
            ContentValues().apply { put("submission_id", submissionId) },
            "event_id = ? AND child_id = ?",
            eventId,
            childId,
        )
    }

    /**
     * Den eigenen Eintrag übernehmen und den Auftrag streichen, in *einem* Block.
     * Ohne eigenen Eintrag wird nur der Auftrag gestrichen.
     */
    fun erledige(auftrag: FeedAuftrag, eigenerEintrag: FeedEntry?) {
        // The entry, with its cursor advance, and the removal of the outbox job are grouped in
        // this one block. eintragen opens its own imBlock inside it.
        db.imBlock {
            if (eigenerEintrag != null) eintragen(eigenerEintrag)
            db.entferne(
                "feed_ausgang",
                "event_id = ? AND child_id = ?",
                auftrag.eventId,
                auftrag.childId,
            )
        }
    }

    /** Die Nutzlast zu einem Kind unter dieser Plankennung vormerken. */
    fun merkeVorbereitet(planId: String, childId: String, nutzlast: ByteArray) {
        // There is one row per plan_id, the table's primary key.
        db.schreibe("feed_vorbereitet", ContentValues().apply {
            put("plan_id", planId)
            put("child_id", childId)
            put("nutzlast", String(nutzlast, Charsets.UTF_8))
        })
    }

    /** Kind und Nutzlast unter dieser Plankennung, falls vorgemerkt. */
    fun vorbereitet(planId: String): Pair<String, ByteArray>? = db.liesEines(
        "SELECT child_id, nutzlast FROM feed_vorbereitet WHERE plan_id = ?",
        planId,
    ) { it.getString(0) to it.getString(1).toByteArray(Charsets.UTF_8) }

    /**
     * Den mitgenommenen Eintrag übernehmen und die Vormerkung im selben Block
     * entfernen; true, wenn der Eintrag neu war.
     */
    fun uebernimmVorbereitet(planId: String, eintrag: FeedEntry?, markiereNeu: Boolean = false): Boolean =
        db.imBlock {
            // A null eintrag yields false, but the preparation is still removed.
            val neu = eintrag?.let { eintragen(it, markiereNeu) } ?: false
            db.entferne("feed_vorbereitet", "plan_id = ?", planId)
            neu
        }

    /**
     * Ein Kind vergessen: Einträge, Sicht, Ausgang und Vormerkungen, und das Ende
     * in feed_ende vermerken.
     */
    fun vergiss(childId: String, jetzt: Long = System.currentTimeMillis()): Boolean = db.imBlock {
        // Clears entries, cursor, outbox and preparations first, then records the end. The
        // returned Boolean is what ergaenze reports for the feed_ende row, which is keyed by
        // child_id.
        db.entferne("feed_entry", "child_id = ?", childId)
        db.entferne("feed_cursor", "child_id = ?", childId)
        db.entferne("feed_ausgang", "child_id = ?", childId)
        db.entferne("feed_vorbereitet", "child_id = ?", childId)
        db.ergaenze("feed_ende", ContentValues().apply {
            put("child_id", childId)
            put("ended_at", jetzt)
        })
    }

    /** Ist für dieses Kind ein Ende vermerkt? */
    fun beendet(childId: String): Boolean = db.liesEines(
        "SELECT child_id FROM feed_ende WHERE child_id = ?",
        childId,
    ) { it.getString(0) } != null

    /** Wieder zuständig: das vermerkte Ende aufheben. */
    fun wiederZustaendig(childId: String) {
        // beendet only checks for this row, so removing it is all that is needed. sichtOeffnen
        // does not look at the marker.
        db.entferne("feed_ende", "child_id = ?", childId)
    }
}

/** Die Tabellen des Verlaufs, in einem Stueck. */
val FEED_TABELLEN: List<String> = listOf(
    """
    -- Ein Eintrag der Dokumentation (FeedEntry). Primaerschluessel ist das
    -- Paar aus Ereignis und Kind: Ein Vorgang fuer zwei eigene Kinder ergibt
    -- zwei Eintraege, eine zweite Zustellung desselben keinen dritten (F6/S2).
    -- Es gibt kein Aendern und kein Loeschen durch die Ansicht (F5/S1).
    CREATE TABLE IF NOT EXISTS feed_entry (
        event_id TEXT NOT NULL,
        child_id TEXT NOT NULL,
        event_kind TEXT NOT NULL,
        occurred_at INTEGER NOT NULL,
        sequence INTEGER NOT NULL,
        actor_identity_id TEXT NOT NULL,
        actor_display_name TEXT NOT NULL,
        subject_id TEXT,
        details TEXT NOT NULL,
        PRIMARY KEY (event_id, child_id)
    )
    """,
    "CREATE INDEX IF NOT EXISTS ix_feed_entry_order ON feed_entry (occurred_at DESC, child_id, sequence DESC)",
    """
    -- Die Sichtgrenze je Zustaendigkeit (FeedCursor): seit wann und bis zu
    -- welcher Sequenz dieses Geraet die Feed-Gruppe eines Kindes liest.
    CREATE TABLE IF NOT EXISTS feed_cursor (
        child_id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        last_sequence INTEGER NOT NULL,
        access_since INTEGER NOT NULL
    )
    """,
    """
    -- Der Ausgang: Ereignisse, die dieses Geraet selbst in eine Feed-Gruppe
    -- stellt - Einstellungen, Kopplungs- und Guardiancodes (Entscheidung des
    -- Betreibers vom 2026-09-10). Die Zeile entsteht direkt nach der
    -- Bestaetigung der Handlung und verschwindet erst, wenn der Betreiber den
    -- Umschlag angenommen hat. submission_id ist die offene Einreichung, deren
    -- Ausgang vor einem neuen Versuch geklaert wird.
    CREATE TABLE IF NOT EXISTS feed_ausgang (
        event_id TEXT NOT NULL,
        child_id TEXT NOT NULL,
        nutzlast TEXT NOT NULL,
        submission_id TEXT,
        created_at INTEGER NOT NULL,
        PRIMARY KEY (event_id, child_id)
    )
    """,
    """
    -- Der Eintrag, den dieses Geraet als Koordinator eines Kontaktplans
    -- vorbereitet hat. Seine eigene Nachricht bekommt es nicht zugestellt;
    -- abgelegt wird der Eintrag deshalb erst, wenn der Plan abgeschlossen ist -
    -- mit Zeit und Sequenz des Betreibers.
    CREATE TABLE IF NOT EXISTS feed_vorbereitet (
        plan_id TEXT PRIMARY KEY,
        child_id TEXT NOT NULL,
        nutzlast TEXT NOT NULL
    )
    """,
    """
    -- Kinder, fuer die der Betreiber diesen Guardian nicht mehr fuehrt
    -- (E6/F6/S3). Das Geraet bleibt MLS-Mitglied der Feed-Gruppe, bis es
    -- jemand entfernt; ohne diesen Vermerk legte der naechste Umschlag den
    -- gerade geraeumten Feed wieder an. Eine neue Zustaendigkeit hebt ihn auf.
    CREATE TABLE IF NOT EXISTS feed_ende (
        child_id TEXT PRIMARY KEY,
        ended_at INTEGER NOT NULL
    )
    """,
)

/**
 * Ein Ereignis im Ausgang. Gleich sind zwei Auftraege, wenn sie dasselbe Ereignis
 * fuer dasselbe Kind betreffen.
 */
data class FeedAuftrag(
    val eventId: String,
    val childId: String,
    val nutzlast: ByteArray,
    val submissionId: String?,
) {
    // Equality ignores nutzlast and submissionId, so two jobs for the same event and child compare
    // equal even with different payloads or submission ids.
    override fun equals(other: Any?): Boolean =
        other is FeedAuftrag && other.eventId == eventId && other.childId == childId

    // Hashes only the same two fields as equals, so equal jobs always share a hash code.
    override fun hashCode(): Int = eventId.hashCode() * 31 + childId.hashCode()
}
