/*
 * Keeps receive bookkeeping in the app database. Processed envelope ids go into processed_envelope
 * together with a result and a timestamp, and group deletion flags are handed to Gruppenloeschung
 * on the SQL handle.
 */
package de.garvadex.core.net

import android.content.ContentValues
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.alsSql

/**
 * Die Verarbeitungsablage auf der eigenen Datenbank.
 *
 * [imBlock] reicht an die Datenbank weiter.
 */
class DatenbankEmpfangsablage(private val db: Datenbank) : Empfangsablage {
    override fun <T> imBlock(block: () -> T): T = db.imBlock(block)

    /**
     * An envelope counts as processed exactly when a row with its id exists.
     */
    override fun bereitsVerarbeitet(id: String): Boolean =
        db.liesEines(
            "SELECT envelope_id FROM processed_envelope WHERE envelope_id = ?", *arrayOf(id),
        ) { it.getString(0) } != null

    override fun merkeVerarbeitet(id: String, ergebnis: String) {
        val werte = ContentValues().apply {
            put("envelope_id", id)
            put("ergebnis", ergebnis)
            // The timestamp is wall-clock milliseconds at the moment the result is recorded.
            put("verarbeitet_at", System.currentTimeMillis())
        }
        db.schreibe("processed_envelope", werte)
    }

    override fun geloescht(gruppe: String): Boolean = Gruppenloeschung.istGeloescht(db.alsSql(), gruppe)

    override fun hebeLoeschungAuf(gruppe: String) {
        Gruppenloeschung.hebeAuf(db.alsSql(), gruppe)
    }
}
