package de.garvadex.core.db

/** Spaltenliste eines Verlaufseintrags. */
private const val EINTRAG_SPALTEN =
    "event_id, child_id, event_kind, occurred_at, sequence, actor_identity_id, " +
        "actor_display_name, subject_id, details"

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
    // Equality ignores nutzlast and submissionId and matches the feed_ausgang key (event_id,
    // child_id). The generated data-class equals would compare the ByteArray by reference, so two
    // equal orders would differ.
    override fun equals(other: Any?): Boolean =
        other is FeedAuftrag && other.eventId == eventId && other.childId == childId

    // This must agree with equals, so it hashes only the two key fields. Int multiplication wraps
    // on overflow, and equal keys still give equal hashes.
    override fun hashCode(): Int = eventId.hashCode() * 31 + childId.hashCode()
}
