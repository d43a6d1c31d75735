@file:JvmName("NamensmeldungenKt")

package de.garvadex.core.db

/**
 * group_id as primary key allows at most one open notice per group.
 */
const val NAMENSMELDUNG_TABELLE = """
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
"""
