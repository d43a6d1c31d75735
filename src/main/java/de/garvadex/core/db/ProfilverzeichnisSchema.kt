/*
 * Lists, in order, the statements for the device-wide profile directory: the profile table, three
 * columns added to it later, and the one-row pending_pairing table that Profilverzeichnis reads
 * and writes.
 */
package de.garvadex.core.db

internal object ProfilverzeichnisSchema {

    /**
     * Each ALTER must come after the CREATE of profile. signed_out defaults to 0, so rows from
     * before it count as not signed out. The nest columns have no default, so older rows start
     * with NULL, which is the state setzeNestVerlassen requires before it records a time.
     */
    val SQL: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS profile (
            identity_id TEXT PRIMARY KEY,
            device_id TEXT NOT NULL,
            child_account_id TEXT NOT NULL,
            name TEXT NOT NULL,
            supervision_group_id TEXT NOT NULL,
            pin_kind TEXT NOT NULL,
            pin_hash BLOB NOT NULL,
            pin_salt BLOB NOT NULL,
            db_name TEXT NOT NULL,
            db_password BLOB NOT NULL,
            identity_secret BLOB NOT NULL,
            paired_at INTEGER NOT NULL
        )
        """,
        "ALTER TABLE profile ADD COLUMN signed_out INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE profile ADD COLUMN nest_left_at INTEGER",
        "ALTER TABLE profile ADD COLUMN nest_left_source TEXT",
        // id ist immer 1: Es gibt höchstens eine offene Kopplung.
        """
        CREATE TABLE IF NOT EXISTS pending_pairing (
            id INTEGER PRIMARY KEY CHECK (id = 1),
            identity_id TEXT NOT NULL,
            device_id TEXT NOT NULL,
            child_account_id TEXT NOT NULL,
            supervision_group_id TEXT NOT NULL,
            identity_secret BLOB NOT NULL,
            db_name TEXT NOT NULL,
            db_password BLOB NOT NULL,
            pin_kind TEXT,
            pin_hash BLOB,
            pin_salt BLOB,
            -- Name des Kindes und Freigabestufen kommen erst mit dem
            -- ChildProfileUpdate und dem RulesUpdate des Guard-Geraets. Erst
            -- wenn beides und die PIN da sind, ist das Profil nutzbar (F3/S2).
            child_name TEXT,
            rules_received INTEGER NOT NULL DEFAULT 0,
            started_at INTEGER NOT NULL
        )
        """,
    )
}
