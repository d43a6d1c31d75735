/*
 * Holds the SQL schema as plain statement strings: CREATE TABLE and CREATE INDEX statements, plus
 * ALTER TABLE ADD COLUMN additions, either single or grouped in lists. When handed to
 * Datenbank.oeffne, the statements run in list order. A failing ALTER TABLE is swallowed there, so
 * reopening an existing database skips columns that are already present, while any other failing
 * statement throws and aborts the open. An addition therefore only takes effect when it runs after
 * the CREATE of its table. Every CREATE uses IF NOT EXISTS, so running the whole schema on each
 * open leaves existing tables and rows untouched.
 */
package de.garvadex.core.db

/**
 * The composite key allows one display name per identity and group; a second row for the same pair
 * conflicts instead of adding a duplicate.
 */
private val GROUP_SENDER_TABELLE = """
    CREATE TABLE IF NOT EXISTS group_sender (
        group_id TEXT NOT NULL,
        identity_id TEXT NOT NULL,
        display_name TEXT NOT NULL,
        PRIMARY KEY (group_id, identity_id)
    )
"""

/**
 * Keyed by group_id alone, so there is one row per group, and Chatloeschung.loescheKinderchat
 * deletes it by that key. Child and name fields that are not given are stored as empty strings
 * rather than NULL.
 */
private val KONTAKTGESPRAECH_TABELLE = """
    CREATE TABLE IF NOT EXISTS kontaktgespraech (
        group_id TEXT PRIMARY KEY,
        child_a_id TEXT NOT NULL DEFAULT '',
        child_a_name TEXT NOT NULL DEFAULT '',
        child_b_id TEXT NOT NULL DEFAULT '',
        child_b_name TEXT NOT NULL DEFAULT '',
        separated_by_name TEXT NOT NULL DEFAULT ''
    )
    """

/**
 * No default is given, so existing rows get NULL in the new column; a repeated run fails on the
 * existing column, which oeffne ignores.
 */
private val MESSAGE_ANNAHME = "ALTER TABLE message ADD COLUMN accepted_sequence INTEGER"

/**
 * Because the key is (chat_id, id), the same message id may be stored once per chat; deleting by
 * chat_id, as Chatloeschung.loescheGuardianchat does, removes a chat's whole history.
 */
private val MESSAGE_TABELLE = """
    CREATE TABLE IF NOT EXISTS message (
        id TEXT NOT NULL,
        chat_id TEXT NOT NULL,
        -- Direct oder Group (E5). chat_id ist im Einzelchat die ChatId der
        -- Beziehung und in einer Gruppe die Gruppenkennung; die Art sagt,
        -- welche von beiden gemeint ist.
        chat_kind TEXT NOT NULL DEFAULT 'Direct',
        sender_identity_id TEXT NOT NULL,
        sender_role TEXT NOT NULL,
        sent_at INTEGER NOT NULL,
        text TEXT NOT NULL,
        state TEXT NOT NULL,
        delivered_at INTEGER,
        -- Das Paar aus Chat und Nachricht ist der Schluessel, nicht die
        -- Nachricht allein (E5/_Datenstruktur.md): Derselbe Verlauf kann auf
        -- einem Guard-Geraet als eigener Chat und als Spiegelung eines
        -- anderen Guardians vorkommen.
        PRIMARY KEY (chat_id, id)
    )
"""

/**
 * SQLite only accepts a NOT NULL column addition with a default, so existing rows read 0
 * afterwards.
 */
private val NEU_NACHTRAG = "ALTER TABLE message ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0"

/**
 * At most one submission id per message and chat; Chatloeschung.loescheGuardianchat clears rows
 * under both the chat id and the same id prefixed with freigabe:.
 */
private val OUTGOING_SUBMISSION_TABELLE = """
    CREATE TABLE IF NOT EXISTS outgoing_submission (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        submission_id TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
"""

/**
 * One pending receipt per (chat_id, message_id); group_id and bestaetigt_at must be supplied on
 * insert because both are NOT NULL without a default.
 */
private val PENDING_RECEIPT_TABELLE = """
    CREATE TABLE IF NOT EXISTS pending_receipt (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        bestaetigt_at INTEGER NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
"""

/**
 * envelope_id as primary key keeps a single result per envelope, so a second insert for the same
 * envelope conflicts instead of adding a row.
 */
private val PROCESSED_ENVELOPE_TABELLE = """
    CREATE TABLE IF NOT EXISTS processed_envelope (
        envelope_id TEXT PRIMARY KEY,
        ergebnis TEXT NOT NULL,
        verarbeitet_at INTEGER NOT NULL
    )
"""

/**
 * Uses the same (chat_id, message_id) key as pending_receipt; Chatloeschung.loescheKinderchat
 * deletes all rows of one chat in a single statement.
 */
private val PRUEFSTAND_TABELLE = """
    CREATE TABLE IF NOT EXISTS pending_review_state (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        state TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
"""

/**
 * Rows that existed before this addition read erster_at as 0 rather than NULL.
 */
private val ZUSTELLVERSUCH_ERSTER = "ALTER TABLE zustellversuch ADD COLUMN erster_at INTEGER NOT NULL DEFAULT 0"

/**
 * One row per envelope: further attempts for the same envelope_id must update versuche and
 * zuletzt_at in place, since a second insert conflicts on the key.
 */
private val ZUSTELLVERSUCH_TABELLE = """
    CREATE TABLE IF NOT EXISTS zustellversuch (
        envelope_id TEXT PRIMARY KEY,
        versuche INTEGER NOT NULL,
        letzter_grund TEXT NOT NULL,
        zuletzt_at INTEGER NOT NULL
    )
"""

/**
 * Both columns are nullable and start as NULL in existing kontaktgespraech rows.
 */
internal val NEST_NACHTRAEGE = listOf(
    "ALTER TABLE kontaktgespraech ADD COLUMN nest_left_operation_id TEXT",
    "ALTER TABLE kontaktgespraech ADD COLUMN nest_left_at INTEGER",
)

/**
 * CHECK (id = 1) limits nest_ende to a single row: inserting any other id fails, and a second row
 * with id 1 conflicts on the key. chat_ereignis holds at most one event per chat.
 */
internal val NEST_ENDE_TABELLEN = listOf(
    """
    CREATE TABLE IF NOT EXISTS nest_ende (
        id INTEGER PRIMARY KEY CHECK (id = 1),
        occurred_at INTEGER NOT NULL,
        -- Notice (gepruefter Hinweis) oder Operator (Klartext-Rueckfall).
        source TEXT NOT NULL,
        notice_operation_id TEXT,
        last_guardian_chat_id TEXT
    )
    """,
    """
    CREATE TABLE IF NOT EXISTS chat_ereignis (
        chat_id TEXT PRIMARY KEY,
        kind TEXT NOT NULL,
        occurred_at INTEGER NOT NULL
    )
    """,
)

/**
 * The index on media_sha is not an ALTER TABLE, so a failure there aborts the open; it depends on
 * the media_sha column, which the addition just before it supplies. The added NOT NULL columns
 * kind and review_requested read 'Text' and 0 in old message rows. The media_download statement
 * begins with a SQL comment, which SQLite skips when it executes the statement.
 */
internal val MEDIEN_NACHTRAEGE = listOf(
    "ALTER TABLE message ADD COLUMN kind TEXT NOT NULL DEFAULT 'Text'",
    "ALTER TABLE message ADD COLUMN media TEXT",
    "ALTER TABLE message ADD COLUMN media_id TEXT",
    "ALTER TABLE message ADD COLUMN media_sha TEXT",
    "ALTER TABLE message ADD COLUMN media_availability TEXT",
    "ALTER TABLE message ADD COLUMN created_at INTEGER",
    "ALTER TABLE message ADD COLUMN review TEXT",
    "ALTER TABLE message ADD COLUMN peer_review TEXT",
    "ALTER TABLE message ADD COLUMN origin_device_id TEXT",
    "ALTER TABLE message ADD COLUMN review_requested INTEGER NOT NULL DEFAULT 0",
    "CREATE INDEX IF NOT EXISTS ix_message_media_sha ON message (media_sha)",
    """
    -- Eine Mediendatei, die dieses Geraet abholen soll (E12/F1/S2). Der
    -- Auftrag entsteht mit dem Empfang der Nachricht, laeuft in der
    -- Hintergrundarbeit und verschwindet mit der Quittung an den Betreiber;
    -- "Missing" bleibt stehen, damit ein zweiter Verweis auf dieselbe Kennung
    -- nicht erneut fragt.
    CREATE TABLE IF NOT EXISTS media_download (
        media_id TEXT PRIMARY KEY,
        sha TEXT NOT NULL,
        media TEXT NOT NULL,
        state TEXT NOT NULL,
        attempts INTEGER NOT NULL DEFAULT 0
    )
    """,
)

/**
 * The ALTER TABLE on media_review comes after its CREATE in this list, so on a fresh database the
 * column is added during the same open. media_review keeps one row per message and child, and the
 * (state, waiting_since) index lets SQLite find the rows of one state in waiting order without a
 * full scan. media_decision_outbox uses the same key, so each child's decision on a message has
 * one pending row.
 */
internal val MEDIENPRUEFUNG_TABELLEN = listOf(
    """
    -- Je Mediennachricht und eigenem Kind, fuer das sie der Freigabe bedarf.
    -- Traegt neben dem Stand, was die Karte im Activity Feed zeigt.
    CREATE TABLE IF NOT EXISTS media_review (
        message_id TEXT NOT NULL,
        child_id TEXT NOT NULL,
        chat_id TEXT NOT NULL,
        chat_kind TEXT NOT NULL,
        direction TEXT NOT NULL,
        state TEXT NOT NULL,
        waiting_since INTEGER NOT NULL,
        decided_by_identity_id TEXT,
        decided_by_display_name TEXT,
        decided_at INTEGER,
        decision_count INTEGER NOT NULL DEFAULT 0,
        sender_identity_id TEXT NOT NULL,
        kind TEXT NOT NULL,
        media TEXT NOT NULL,
        media_id TEXT NOT NULL,
        media_sha TEXT NOT NULL,
        media_availability TEXT NOT NULL,
        created_at INTEGER NOT NULL,
        PRIMARY KEY (message_id, child_id)
    )
    """,
    "CREATE INDEX IF NOT EXISTS ix_media_review_state ON media_review (state, waiting_since)",
    "ALTER TABLE media_review ADD COLUMN ended_by_operation_id TEXT",
    """
    -- Eine eigene Entscheidung, die der Betreiber noch nicht angenommen hat
    -- (E12/F5/S1): Ohne Verbindung bleibt sie hier und wird mit derselben
    -- SubmissionId geklaert und wiederholt (E5). Solange sie steht, zeigt die
    -- Karte "wird uebertragen".
    CREATE TABLE IF NOT EXISTS media_decision_outbox (
        message_id TEXT NOT NULL,
        child_id TEXT NOT NULL,
        decision TEXT NOT NULL,
        decided_at INTEGER NOT NULL,
        submission_id TEXT,
        PRIMARY KEY (message_id, child_id)
    )
    """,
)

/**
 * group_history_event uses its id as key, so a redelivered event with the same id conflicts rather
 * than adding a second row. chat_group_member includes member_kind in its key, so the same
 * member_id under two kinds gives two rows.
 */
internal val GRUPPEN_TABELLEN = listOf(
    """
    CREATE TABLE IF NOT EXISTS chat_group (
        id TEXT PRIMARY KEY,
        name TEXT,
        status TEXT NOT NULL,
        is_own_member INTEGER NOT NULL,
        is_own_group_guardian INTEGER NOT NULL,
        own_child_ids TEXT NOT NULL DEFAULT '',
        creator_identity_id TEXT NOT NULL DEFAULT '',
        created_at INTEGER NOT NULL
    )
    """,
    """
    CREATE TABLE IF NOT EXISTS chat_group_member (
        group_id TEXT NOT NULL,
        member_kind TEXT NOT NULL,
        member_id TEXT NOT NULL,
        display_name TEXT NOT NULL,
        joined_at INTEGER NOT NULL,
        PRIMARY KEY (group_id, member_kind, member_id)
    )
    """,
    """
    -- Die stabile Ereigniskennung ist der Primaerschluessel: Eine bloss
    -- erneute Zustellung erzeugt kein zweites Ereignis (E4/F2/S1).
    CREATE TABLE IF NOT EXISTS group_history_event (
        id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        kind TEXT NOT NULL,
        member_kind TEXT NOT NULL,
        member_id TEXT NOT NULL,
        display_name TEXT NOT NULL,
        occurred_at INTEGER NOT NULL,
        order_nr INTEGER NOT NULL
    )
    """,
)

/** Nachtragsspalten für Gruppen, Gruppenmitglieder und Gruppenereignisse. */
internal val GRUPPEN_NACHTRAEGE = listOf(
    "ALTER TABLE chat_group ADD COLUMN access_state TEXT NOT NULL DEFAULT 'Active'",
    "ALTER TABLE chat_group ADD COLUMN ended_event_id TEXT",
    "ALTER TABLE chat_group_member ADD COLUMN state TEXT NOT NULL DEFAULT 'Active'",
    "ALTER TABLE chat_group_member ADD COLUMN ended_at INTEGER",
    "ALTER TABLE chat_group_member ADD COLUMN ended_event_id TEXT",
    "ALTER TABLE group_history_event ADD COLUMN actor_identity_id TEXT",
    "ALTER TABLE group_history_event ADD COLUMN actor_display_name TEXT",
    "ALTER TABLE group_history_event ADD COLUMN operation_id TEXT",
    "ALTER TABLE group_history_event ADD COLUMN sequence INTEGER",
    "ALTER TABLE group_history_event ADD COLUMN item_index INTEGER",
)

/** Nachtragsspalten für Gruppendetails und die Tabelle der Gruppen-Guardians. */
internal val GRUPPENDETAIL_NACHTRAEGE = listOf(
    "ALTER TABLE chat_group ADD COLUMN details_revision INTEGER NOT NULL DEFAULT 0",
    "ALTER TABLE chat_group ADD COLUMN role_visible_until_sequence INTEGER",
    "ALTER TABLE chat_group ADD COLUMN server_details_revision INTEGER NOT NULL DEFAULT 0",
    "ALTER TABLE chat_group ADD COLUMN open_appointment TEXT",
    "ALTER TABLE group_history_event ADD COLUMN new_name TEXT",
    """
    -- Die Gruppen-Guardians mit Anzeigenamen, auf Guard- und Kindgeraeten
    -- (GroupGuardian). Wird mit jedem uebernommenen Stand als Ganzes ersetzt.
    CREATE TABLE IF NOT EXISTS group_guardian (
        group_id TEXT NOT NULL,
        identity_id TEXT NOT NULL,
        display_name TEXT NOT NULL,
        details_revision INTEGER NOT NULL,
        order_nr INTEGER NOT NULL,
        PRIMARY KEY (group_id, identity_id)
    )
    """,
)

/** Tabellen für den MLS-Zustand: Gruppen, Epochen und Schlüsselpakete. */
internal val MLS_TABELLEN = listOf(
    """
    CREATE TABLE IF NOT EXISTS mls_group (
        group_id BLOB PRIMARY KEY,
        state BLOB NOT NULL
    )
    """,
    """
    CREATE TABLE IF NOT EXISTS mls_epoch (
        group_id BLOB NOT NULL,
        epoch_id INTEGER NOT NULL,
        data BLOB NOT NULL,
        PRIMARY KEY (group_id, epoch_id)
    )
    """,
    """
    CREATE TABLE IF NOT EXISTS mls_key_package (
        id BLOB PRIMARY KEY,
        data BLOB NOT NULL
    )
    """,
)
