@file:JvmName("ChatloeschungKt")

package de.garvadex.core.db

/** Die endgültig entfernten Gespräche mit dem Zeitpunkt ihrer Löschung. */
const val GELOESCHTER_CHAT_TABELLE = """
    CREATE TABLE IF NOT EXISTS deleted_chat (
        chat_id TEXT PRIMARY KEY,
        deleted_at INTEGER NOT NULL
    )
"""
