/*
 * Reads and writes one profile's signed_out column through Sql.
 */
package de.garvadex.core.db

/**
 * Der lokale Abgemeldet-Zustand eines Profils (Spalte signed_out).
 */
object Abmeldung {
    /**
     * Any stored value other than 0 counts as signed out.
     */
    fun abgemeldet(sql: Sql, identityId: String): Boolean =
        sql.zahl("SELECT signed_out FROM profile WHERE identity_id = ?", identityId) != 0L

    fun setze(sql: Sql, identityId: String, abgemeldet: Boolean) {
        // Stores the flag as 1 or 0, which matches the nonzero test in abgemeldet.
        sql.ausfuehren(
            "UPDATE profile SET signed_out = ? WHERE identity_id = ?",
            if (abgemeldet) 1 else 0, identityId,
        )
    }
}
