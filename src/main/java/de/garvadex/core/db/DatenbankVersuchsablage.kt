/*
 * Keeps per-envelope delivery bookkeeping in the zustellversuch table, keyed by envelope_id: the
 * attempt count, the last reason, and the times of the latest and the first failure. versuche and
 * ersterFehlschlag each read one column of that row, merke writes all of its columns, and vergiss
 * deletes it.
 */
package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.net.Versuchsablage

/** Versuchszähler der Zustellung, in der Datenbank abgelegt. */
class DatenbankVersuchsablage(private val db: Datenbank) : Versuchsablage {

    /**
     * An envelope without a row reports 0 attempts, while ersterFehlschlag returns null in the
     * same case.
     */
    override fun versuche(envelopeId: String): Int =
        db.liesEines(
            "SELECT versuche FROM zustellversuch WHERE envelope_id = ?",
            envelopeId,
        ) { it.getInt(0) } ?: 0

    override fun ersterFehlschlag(envelopeId: String): Long? =
        db.liesEines(
            "SELECT erster_at FROM zustellversuch WHERE envelope_id = ?",
            envelopeId,
        ) { it.getLong(0) }

    override fun merke(
        envelopeId: String,
        versuche: Int,
        grund: String,
        zeitpunkt: Long,
        ersterFehlschlag: Long,
    ) {
        db.schreibe("zustellversuch", ContentValues().apply {
            put("envelope_id", envelopeId)
            put("versuche", versuche)
            put("letzter_grund", grund)
            put("zuletzt_at", zeitpunkt)
            put("erster_at", ersterFehlschlag)
        })
    }

    override fun vergiss(envelopeId: String) {
        db.entferne("zustellversuch", "envelope_id = ?", envelopeId)
    }
}
