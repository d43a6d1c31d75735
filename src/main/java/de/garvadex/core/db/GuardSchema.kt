/*
 * Holds, as one ordered list of SQL statements, the schema of the guard database: tables for
 * children, guardians and their chats, contact codes and contact operations, messages, delivery
 * bookkeeping, drafts and MLS state. Later columns are added by ALTER TABLE statements placed
 * after the CREATE of their table. Order therefore matters: each ALTER or INDEX needs its table to
 * exist, and the guardian_chat copy must run before child_guardian is emptied. Further statement
 * groups, held in constants declared elsewhere, are appended behind the literal list. Tables with
 * CHECK (id = 1) on the key (guardian_self, redemption_draft, group_draft) can hold at most one
 * row.
 */
package de.garvadex.core.db

/**
 * Die SQL-Anweisungen, die die Tabellen der Guard-Datenbank anlegen und
 * bestehende Tabellen um spaeter hinzugekommene Spalten ergaenzen.
 */
object GuardSchema {

    /**
     * Statements use CREATE ... IF NOT EXISTS, and the copy uses INSERT OR IGNORE, so running them
     * again against an existing database keeps its data. The copy only moves child_guardian rows
     * with a non-empty chat_id. Each copied row picks up the guardian_chat defaults: state
     * 'Active' and null ended_at, ended_operation_id and ended_sequence. Columns added as NOT NULL
     * carry a DEFAULT, because SQLite cannot add a NOT NULL column without one, so rows that
     * already exist get that value. For example, an older kontaktvorgang row gets state
     * 'Preparing'. Strings joined with + after the list become separate list entries.
     */
    val SQL: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS guardian_self (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            display_name TEXT NOT NULL,
            recovery_acknowledged_at INTEGER
        )
        """,
        """
        -- chat_id ist der *eigene* Einzelchat mit diesem Kind (E5): Der Chat
        -- haengt an der Beziehung, nicht am Kindkonto - sonst waere er mit
        -- dem zweiten Guardian nicht mehr eindeutig.
        CREATE TABLE IF NOT EXISTS child (
            id TEXT PRIMARY KEY,
            name TEXT NOT NULL,
            guardian_name_override TEXT,
            supervision_group_id TEXT NOT NULL,
            chat_id TEXT NOT NULL DEFAULT '',
            state_revision INTEGER NOT NULL DEFAULT 0,
            read_along INTEGER NOT NULL,
            media_control INTEGER NOT NULL,
            send_media TEXT NOT NULL,
            send_voice TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """,
        "ALTER TABLE child ADD COLUMN guardian_feed_group_id TEXT",
        """
        -- Ein von diesem Geraet ausgestellter Kontaktcode. Der Klartext steht
        -- nur hier: Der Betreiber kennt seinen Hash, und aus dem laesst sich
        -- der Code nicht zurueckrechnen. Ginge diese Zeile verloren, waere ein
        -- gueltiger Code niemandem mehr zu zeigen - deshalb ueberlebt sie den
        -- Vorgang, der ihn erzeugt hat, und faellt erst mit dem Ablauf weg.
        CREATE TABLE IF NOT EXISTS kontaktcode (
            code_hash TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            code TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            expires_at INTEGER NOT NULL
        )
        """,
        """
        -- Der offene Kontaktvorgang (E6, `LocalContactOperation`). Er entsteht
        -- **vor** dem ersten Absenden: Ein Vorgang, dessen Ausgang unklar ist,
        -- muss unter derselben OperationId klaerbar bleiben - sonst entstuende
        -- aus einem Zeitablauf eine zweite Handlung (`F2/S2`).
        CREATE TABLE IF NOT EXISTS kontaktvorgang (
            operation_id TEXT PRIMARY KEY,
            kind TEXT NOT NULL,
            child_id TEXT NOT NULL,
            code TEXT NOT NULL DEFAULT '',
            created_at INTEGER NOT NULL
        )
        """,
        "ALTER TABLE kontaktvorgang ADD COLUMN peer_name TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE kontaktvorgang ADD COLUMN peer_child_id TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE kontaktvorgang ADD COLUMN contact_id TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE kontaktvorgang ADD COLUMN reason TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE kontaktvorgang ADD COLUMN request TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE kontaktvorgang ADD COLUMN state TEXT NOT NULL DEFAULT 'Preparing'",
        """
        -- Die Kinderkontakte der eigenen Kinder (E6/F3/S2), wie der Betreiber
        -- sie nennt: je Kind und Kontakt eine Zeile - verbindet ein Guardian
        -- zwei eigene Kinder, steht derselbe Kontakt zweimal hier.
        CREATE TABLE IF NOT EXISTS kinderkontakt (
            contact_id TEXT NOT NULL,
            child_id TEXT NOT NULL,
            peer_child_id TEXT NOT NULL,
            chat_id TEXT NOT NULL,
            group_id TEXT NOT NULL,
            state TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            separated_at INTEGER,
            PRIMARY KEY (contact_id, child_id)
        )
        """,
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
        "ALTER TABLE kinderkontakt ADD COLUMN peer_profiles TEXT NOT NULL DEFAULT ''",
        """
        -- Die Guardians eines Kindes samt ihrem Einzelchat (E5/F3/S1, F3/S3).
        -- Der eigene steht mit drin; die anderen ergeben die gespiegelten
        -- Chats. display_name bleibt leer, bis der jeweilige Guardian sich
        -- gemeldet hat - erfunden wird kein Name.
        CREATE TABLE IF NOT EXISTS child_guardian (
            child_id TEXT NOT NULL,
            identity_id TEXT NOT NULL,
            display_name TEXT NOT NULL DEFAULT '',
            chat_id TEXT NOT NULL,
            guardianship_id TEXT NOT NULL DEFAULT '',
            PRIMARY KEY (child_id, identity_id)
        )
        """,
        """
        -- Seit E8 eindeutig je ChatId, nicht mehr je Kind und Kennung: Ein
        -- Guardian, der sich geloest hat und wiederkommt, hat einen neuen
        -- Chat neben dem alten, beendeten. Das Ende loescht den Kontakt nicht;
        -- sein gespiegelter Chat bleibt lesbar (E8/F4/S2, § 6.22).
        CREATE TABLE IF NOT EXISTS guardian_chat (
            chat_id TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            identity_id TEXT NOT NULL,
            display_name TEXT NOT NULL DEFAULT '',
            identity_display_name TEXT NOT NULL DEFAULT '',
            guardianship_id TEXT NOT NULL DEFAULT '',
            state TEXT NOT NULL DEFAULT 'Active',
            ended_at INTEGER,
            ended_operation_id TEXT,
            ended_sequence INTEGER
        )
        """,
        """
        INSERT OR IGNORE INTO guardian_chat (chat_id, child_id, identity_id, display_name, guardianship_id)
        SELECT chat_id, child_id, identity_id, display_name, guardianship_id FROM child_guardian WHERE chat_id <> ''
        """,
        "DELETE FROM child_guardian",
        "CREATE INDEX IF NOT EXISTS ix_guardian_chat_child ON guardian_chat (child_id, identity_id)",
        """
        -- Ein Loesen, das dieses Geraet begonnen hat (E8, LocalGuardianshipEnding).
        -- Vor dem ersten Absenden gespeichert, samt der exakten Anfrage: Bleibt
        -- die Antwort aus, geht dieselbe Anfrage noch einmal (F1/S2).
        CREATE TABLE IF NOT EXISTS guardianship_ending (
            operation_id TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            request TEXT NOT NULL,
            state TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """,
        """
        -- Eine Gruppe, die dieses Geraet mit einem Loesen verlassen hat (E8,
        -- LeftGroup). Ihr MLS-Zustand ist geloescht; was fuer sie noch
        -- ankommt, wird ohne Verarbeitung quittiert. Eine eigene spaetere
        -- Einloesung fuer dasselbe Kind hebt den Vermerk auf.
        CREATE TABLE IF NOT EXISTS left_group (
            group_id TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            left_at INTEGER NOT NULL,
            operation_id TEXT NOT NULL
        )
        """,
        """
        -- Seit E5 ist die ChangeId der Primaerschluessel: Mit mehreren
        -- Guardians kann derselbe Eintrag ueber zwei Wege ankommen, und eine
        -- erneute Zustellung darf keinen zweiten Protokolleintrag erzeugen
        -- (F3/S2).
        CREATE TABLE IF NOT EXISTS rule_change (
            change_id TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            rule TEXT NOT NULL,
            old_value TEXT NOT NULL,
            new_value TEXT NOT NULL,
            changed_by_identity_id TEXT NOT NULL,
            changed_by_display_name TEXT NOT NULL,
            changed_at INTEGER NOT NULL,
            state_revision INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        -- Eine lokal vorgenommene, vom Server noch nicht angenommene
        -- Aenderung (E5/F3/S2). Solange eine Zeile hier steht, zeigt die
        -- Ansicht die Aenderung als ausstehend.
        CREATE TABLE IF NOT EXISTS pending_child_change (
            change_id TEXT PRIMARY KEY,
            child_id TEXT NOT NULL,
            feld TEXT NOT NULL,
            neuer_wert TEXT NOT NULL
        )
        """,
        """
        -- Der lokal aufbewahrte Einloesevorgang (E5, RedemptionDraft). Genau
        -- einer: Ein zweiter offener Vorgang waere ein zweiter Code, und die
        -- Ansicht fuehrt immer genau einen zu Ende (F2/S2).
        CREATE TABLE IF NOT EXISTS redemption_draft (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            operation_id TEXT NOT NULL,
            code TEXT NOT NULL,
            invitation TEXT,
            phase TEXT NOT NULL,
            result TEXT
        )
        """,
        "ALTER TABLE redemption_draft ADD COLUMN rejection_reason TEXT",
        """
        -- Ein vorbereiteter, noch nicht aktiver MLS-Zustand (E5,
        -- PreparedMlsState). Solange eine Zeile hier steht, hat der
        -- Koordinator eine Aufnahme gebaut, aber nicht uebernommen - und
        -- sendet in dieser Gruppe nicht (E5/_Backend.md, Schritt 10).
        CREATE TABLE IF NOT EXISTS prepared_admission (
            plan_id TEXT PRIMARY KEY,
            operation_id TEXT NOT NULL,
            group_id TEXT NOT NULL,
            basis_epoche INTEGER NOT NULL,
            zustand BLOB NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS child_profile (
            child_id TEXT NOT NULL,
            identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            paired_at INTEGER NOT NULL,
            PRIMARY KEY (child_id, identity_id)
        )
        """,
        """
        -- Der zuletzt gemeldete Stand eines Kindgeraets (E3, ChildDeviceInfo).
        -- Je Geraet ein Datensatz; jede weitere Meldung ersetzt ihn.
        -- Ein Datensatz je meldendem Profil. Die installation_id haelt die
        -- Profile eines physischen Geraets zusammen; sie kommt verschluesselt
        -- vom Kindgeraet und erreicht den Betreiber nie (E3/F4/S2).
        CREATE TABLE IF NOT EXISTS child_device_info (
            device_id TEXT PRIMARY KEY,
            installation_id TEXT NOT NULL DEFAULT '',
            version_code INTEGER NOT NULL,
            version_name TEXT NOT NULL,
            reported_at INTEGER NOT NULL
        )
        """,
        """
        -- Der Entwurf eines Anlegevorgangs (E4, GroupCreationDraft). Genau
        -- einer: Solange eine Abschlussanfrage laeuft, wird keine weitere mit
        -- neuer OperationId gestartet (E4/F1/S4).
        CREATE TABLE IF NOT EXISTS group_draft (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            operation_id TEXT NOT NULL,
            group_id TEXT NOT NULL,
            name TEXT NOT NULL,
            selected_child_ids TEXT NOT NULL,
            leave_after_creation INTEGER NOT NULL,
            pending_submission BLOB,
            initial_payload BLOB
        )
        """,
        """
        -- Ein spaeter gekoppeltes Profilgeraet, das noch in die Zustellgruppen
        -- aufzunehmen ist (E4, "Bereits aufgenommenes Kind spaeter koppeln").
        CREATE TABLE IF NOT EXISTS pending_admission (
            group_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            PRIMARY KEY (group_id, device_id)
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
        """
    CREATE TABLE IF NOT EXISTS processed_envelope (
        envelope_id TEXT PRIMARY KEY,
        ergebnis TEXT NOT NULL,
        verarbeitet_at INTEGER NOT NULL
    )
""",
        """
    CREATE TABLE IF NOT EXISTS outgoing_submission (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        submission_id TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""",
        """
    CREATE TABLE IF NOT EXISTS pending_receipt (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        bestaetigt_at INTEGER NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""",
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
        GRUPPEN_TABELLEN[0],
        GRUPPEN_TABELLEN[1],
        GRUPPEN_TABELLEN[2],
        MLS_TABELLEN[0],
        MLS_TABELLEN[1],
        MLS_TABELLEN[2],
        "CREATE INDEX IF NOT EXISTS ix_message_chat ON message (chat_id, sent_at)",
        "CREATE INDEX IF NOT EXISTS ix_rule_change_child " +
            "ON rule_change (child_id, changed_at DESC)",
        "CREATE INDEX IF NOT EXISTS ix_child_guardian_chat ON child_guardian (chat_id)",
        "ALTER TABLE child_device_info ADD COLUMN installation_id TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE message ADD COLUMN accepted_sequence INTEGER",
        "ALTER TABLE child ADD COLUMN save_to_device INTEGER NOT NULL DEFAULT 0",
    ) + FEED_TABELLEN + GRUPPEN_NACHTRAEGE + BEITRITT_TABELLEN +
GRUPPENDETAIL_NACHTRAEGE + STAND_TABELLEN + MEDIEN_NACHTRAEGE + MEDIENPRUEFUNG_TABELLEN +
"""
    CREATE TABLE IF NOT EXISTS deleted_group (
        group_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
""" +
"""
    CREATE TABLE IF NOT EXISTS pending_review_state (
        chat_id TEXT NOT NULL,
        message_id TEXT NOT NULL,
        group_id TEXT NOT NULL,
        state TEXT NOT NULL,
        PRIMARY KEY (chat_id, message_id)
    )
""" +
"ALTER TABLE message ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0" +
"ALTER TABLE feed_entry ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0" +
"""
    CREATE TABLE IF NOT EXISTS guardian_display_name_notice (
        group_id TEXT PRIMARY KEY,
        target TEXT NOT NULL,
        operation_id TEXT NOT NULL,
        previous_display_name TEXT NOT NULL,
        display_name TEXT NOT NULL,
        submission_id TEXT NOT NULL,
        submitted INTEGER NOT NULL DEFAULT 0,
        created_at INTEGER NOT NULL
    )
""" + NEST_NACHTRAEGE +
"ALTER TABLE kinderkontakt ADD COLUMN separation_kind TEXT" +
        """
        CREATE TABLE IF NOT EXISTS nest_plan (
            plan_id TEXT PRIMARY KEY,
            job TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """
}
