/*
 * Builds, as one ordered list, the SQL statements that set up and extend the tables of a profile
 * database: one-row state tables, guardian chats, messages, delivery bookkeeping, groups and child
 * contacts. Later entries depend on earlier ones, so the order carries meaning. A table is created
 * before a statement copies into it or adds a column to it. guardian_contact is emptied only after
 * its chats have been copied into guardian_chat. Tables with CHECK (id = 1) hold at most one row,
 * so profile_state and reported_version each describe the whole profile.
 */
package de.garvadex.core.db

/**
 * Die SQL-Befehle für das Schema einer Profildatenbank.
 */
internal object ProfilSchema {

    /**
     * The result is a listOf block followed by further lists and single statement strings joined
     * with plus, so it keeps exactly that order; the first three entries of GRUPPEN_TABELLEN and
     * MLS_TABELLEN sit in the middle of the block. The copy into guardian_chat uses INSERT OR
     * IGNORE on the chat_id key, so a chat already present keeps its row, its state and its end
     * columns. Contacts with an empty chat_id are not copied and vanish with the DELETE that
     * follows. Example: contacts with chat ids 'a', '' and 'a' leave one guardian_chat row for
     * 'a'.
     */
    val SQL: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS profile_state (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            read_along INTEGER NOT NULL,
            media_control INTEGER NOT NULL,
            send_media TEXT NOT NULL,
            send_voice TEXT NOT NULL,
            -- Der Stand, auf dem Name und Freigabestufen zuletzt angenommen
            -- wurden (E5/F3/S2). Das Kind aendert ihn nie selbst; es folgt.
            state_revision INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        -- Seit E5 mehrere: Ein Kind kann mehrere Guardians haben, und mit
        -- jedem einen eigenen Einzelchat (F3/S1). Die chat_id ordnet die
        -- Nachrichten zu - nicht das Kindkonto und nicht der Zeitstempel.
        CREATE TABLE IF NOT EXISTS guardian_contact (
            identity_id TEXT PRIMARY KEY,
            display_name TEXT NOT NULL,
            chat_id TEXT NOT NULL DEFAULT '',
            guardianship_id TEXT NOT NULL DEFAULT '',
            since INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        -- Seit E8 eindeutig je ChatId: Ein Guardian, der sich geloest hat, ist
        -- ein beendeter Kontakt, dessen Chat lesbar bleibt; kommt er wieder,
        -- steht sein neuer Chat daneben (E8/F3/S3, F4/S1).
        CREATE TABLE IF NOT EXISTS guardian_chat (
            chat_id TEXT PRIMARY KEY,
            identity_id TEXT NOT NULL,
            display_name TEXT NOT NULL DEFAULT '',
            identity_display_name TEXT NOT NULL DEFAULT '',
            guardianship_id TEXT NOT NULL DEFAULT '',
            since INTEGER NOT NULL DEFAULT 0,
            state TEXT NOT NULL DEFAULT 'Active',
            ended_at INTEGER,
            ended_operation_id TEXT,
            ended_sequence INTEGER
        )
        """,
        // Die Chats aus guardian_contact nach guardian_chat übernehmen.
        """
        INSERT OR IGNORE INTO guardian_chat (chat_id, identity_id, display_name, guardianship_id, since)
        SELECT chat_id, identity_id, display_name, guardianship_id, since FROM guardian_contact WHERE chat_id <> ''
        """,
        "DELETE FROM guardian_contact",
        """
        -- Der zuletzt in die Aufsichtsgruppe gemeldete Versionsstand (E3,
        -- F4/S1): Beim Start wird nur gemeldet, was davon abweicht.
        CREATE TABLE IF NOT EXISTS reported_version (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            version_code INTEGER NOT NULL,
            -- Was zuletzt mitgemeldet wurde. Ohne diese Spalte bekaeme ein
            -- Geraet, das seine Version schon gemeldet hat, die neue Angabe
            -- nie los (E3/F4/S2).
            installation_id TEXT NOT NULL DEFAULT ''
        )
        """,
        """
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
""",
        // Bereits verarbeitete Umschläge mit ihrem Ergebnis.
        """
    CREATE TABLE IF NOT EXISTS processed_envelope (
        envelope_id TEXT PRIMARY KEY,
        ergebnis TEXT NOT NULL,
        verarbeitet_at INTEGER NOT NULL
    )
""",
        // Die Einreichungskennung je ausgehender Nachricht.
        """
    CREATE TABLE IF NOT EXISTS outgoing_submission (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        submission_id TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""",
        // Noch ausstehende Empfangsbestätigungen je Nachricht.
        """
    CREATE TABLE IF NOT EXISTS pending_receipt (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        bestaetigt_at INTEGER NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""",
        // Zustellversuche je Umschlag mit dem letzten Grund.
        """
    CREATE TABLE IF NOT EXISTS zustellversuch (
        envelope_id TEXT PRIMARY KEY,
        versuche INTEGER NOT NULL,
        letzter_grund TEXT NOT NULL,
        zuletzt_at INTEGER NOT NULL
    )
""",
        "ALTER TABLE zustellversuch ADD COLUMN erster_at INTEGER NOT NULL DEFAULT 0",
        """
    CREATE TABLE IF NOT EXISTS group_sender (
        group_id TEXT NOT NULL,
        identity_id TEXT NOT NULL,
        display_name TEXT NOT NULL,
        PRIMARY KEY (group_id, identity_id)
    )
""",
        GRUPPEN_TABELLEN.elementAt(0), GRUPPEN_TABELLEN.elementAt(1),
        GRUPPEN_TABELLEN.elementAt(2), MLS_TABELLEN.elementAt(0),
        MLS_TABELLEN.elementAt(1), MLS_TABELLEN.elementAt(2),
        // Das Kontaktgespräch einer Gruppe: die beiden Kinder mit Namen und
        // wer getrennt hat.
        """
    CREATE TABLE IF NOT EXISTS kontaktgespraech (
        group_id TEXT PRIMARY KEY,
        child_a_id TEXT NOT NULL DEFAULT '',
        child_a_name TEXT NOT NULL DEFAULT '',
        child_b_id TEXT NOT NULL DEFAULT '',
        child_b_name TEXT NOT NULL DEFAULT '',
        separated_by_name TEXT NOT NULL DEFAULT ''
    )
    """,
        """
        -- Die Kinderkontakte dieses Profils (E6/F4/S1), wie der Betreiber sie
        -- nennt - verbundene und getrennte. peer_profiles sind die Kennungen
        -- der Profile des anderen Kindes: Nur von ihnen zaehlt ein Text oder
        -- ein "zugestellt" in diesem Gespraech, nicht von einem spiegelnden
        -- Guard-Geraet derselben Gruppe.
        CREATE TABLE IF NOT EXISTS kindkontakt (
            contact_id TEXT PRIMARY KEY,
            peer_child_id TEXT NOT NULL,
            chat_id TEXT NOT NULL,
            group_id TEXT NOT NULL,
            state TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            separated_at INTEGER,
            peer_profiles TEXT NOT NULL DEFAULT ''
        )
        """,
        "CREATE INDEX IF NOT EXISTS ix_message_chat ON message (chat_id, sent_at)",
        "ALTER TABLE reported_version ADD COLUMN installation_id TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE message ADD COLUMN accepted_sequence INTEGER",
        "ALTER TABLE profile_state ADD COLUMN save_to_device INTEGER NOT NULL DEFAULT 0",
        """
    CREATE TABLE IF NOT EXISTS pending_review_state (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        state TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""",
    ) + GRUPPEN_NACHTRAEGE + GRUPPENDETAIL_NACHTRAEGE + MEDIEN_NACHTRAEGE + """
    CREATE TABLE IF NOT EXISTS deleted_group (
        group_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
""" + """
    CREATE TABLE IF NOT EXISTS deleted_chat (
        chat_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
""" + "ALTER TABLE message ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0" +
        NEST_NACHTRAEGE + NEST_ENDE_TABELLEN +
        "ALTER TABLE kindkontakt ADD COLUMN separation_kind TEXT"
}
