/*
 * Keeps MLS group state, per-epoch data and key packages in the `mls_group`, `mls_epoch` and
 * `mls_key_package` tables through the `Datenbank` helpers. Each read returns null when no row
 * matches.
 */
package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.mls.Epochenstand
import de.garvadex.core.mls.MlsSpeicher

/** `MlsSpeicher` über alle drei MLS-Tabellen der Datenbank. */
class MlsSpeicherDb(private val db: Datenbank) : MlsSpeicher {
    override fun gruppenstand(gruppe: ByteArray): ByteArray? =
        db.liesEines("SELECT state FROM mls_group WHERE group_id = ?", gruppe) { it.getBlob(0) }

    override fun epoche(gruppe: ByteArray, epoche: ULong): ByteArray? =
        db.liesEines(
            "SELECT data FROM mls_epoch WHERE group_id = ? AND epoch_id = ?",
            gruppe, epoche.toLong(),
        ) { it.getBlob(0) }

    override fun hoechsteEpoche(gruppe: ByteArray): ULong? =
        db.liesEines("SELECT MAX(epoch_id) FROM mls_epoch WHERE group_id = ?", gruppe) {
            // MAX over no rows still yields one row holding NULL, so a group without epochs gives
            // null rather than epoch 0.
            if (it.isNull(0)) null else it.getLong(0).toULong()
        }

    override fun schreibe(
        gruppe: ByteArray, stand: ByteArray,
        neueEpochen: List<Epochenstand>, geaenderteEpochen: List<Epochenstand>,
    ) = db.imBlock {
        val gruppenwert = ContentValues()
        gruppenwert.put("group_id", gruppe)
        gruppenwert.put("state", stand)
        db.schreibe("mls_group", gruppenwert)
        (neueEpochen + geaenderteEpochen).forEach {
            val epochenwert = ContentValues()
            epochenwert.put("group_id", gruppe)
            epochenwert.put("epoch_id", it.id.toLong())
            epochenwert.put("data", it.daten)
            db.schreibe("mls_epoch", epochenwert)
        }
    }

    override fun keypackageLesen(id: ByteArray): ByteArray? =
        db.liesEines("SELECT data FROM mls_key_package WHERE id = ?", id) { it.getBlob(0) }

    override fun keypackageSchreiben(id: ByteArray, daten: ByteArray) {
        val wert = ContentValues()
        wert.put("id", id)
        wert.put("data", daten)
        db.schreibe("mls_key_package", wert)
    }

    override fun keypackageLoeschen(id: ByteArray) {
        db.entferne("mls_key_package", "id = ?", id)
    }
}
