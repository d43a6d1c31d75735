/*
 * Reads and writes the device-wide list of profiles in the profile table and the single unfinished
 * pairing in pending_pairing. Rows are turned into ProfilEintrag and OffeneKopplung and back
 * through the Datenbank calls lies, liesEines, schreibe, aendere and entferne. A profile row
 * carries the database name, password and identity secret beside the Profile itself. The release
 * levels are not stored, so every profile read here gets Rules.startwert. Booleans are kept as 1
 * or 0, and the pairing row always has id 1.
 */
package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Rules

/**
 * Die Profilliste des Geräts und die noch unvollendete Kopplung.
 */
internal class Profilverzeichnis(
    private val db: Datenbank,
) {

    /** Alle Profile, nach Kopplungszeitpunkt geordnet. */
    fun profile(): List<ProfilEintrag> = db.lies(
        """
        SELECT identity_id, device_id, child_account_id, name, supervision_group_id,
               pin_kind, pin_hash, pin_salt, db_name, db_password, identity_secret, paired_at, signed_out,
               nest_left_at, nest_left_source
        FROM profile ORDER BY paired_at
        """,
    ) { c ->
        ProfilEintrag(
            profil = Profile(
                identityId = c.getString(0),
                deviceId = c.getString(1),
                childAccountId = c.getString(2),
                name = c.getString(3),
                supervisionGroupId = c.getString(4),
                pinKind = PinKind.valueOf(c.getString(5)),
                pinHash = c.getBlob(6),
                pinSalt = c.getBlob(7),
                // Die Freigabestufen stehen nicht in dieser Tabelle.
                Rules.startwert,
                pairedAt = c.getLong(11),
                signedOut = c.getInt(12) != 0,
                nestLeftAt = if (c.isNull(13)) null else c.getLong(13),
                nestLeftSource = if (c.isNull(14)) null else c.getString(14),
            ),
            dbName = c.getString(8),
            dbPasswort = c.getBlob(9),
            kennungsgeheimnis = c.getBlob(10),
        )
    }

    /**
     * Writes the profile row from the entry; the Profile rules are not stored and come back as
     * Rules.startwert when read. The column names must match those that profile() selects, because
     * that reader takes each value by its position in the SELECT.
     */
    fun setzeProfil(eintrag: ProfilEintrag) {
        db.schreibe("profile", ContentValues().apply {
            put("identity_id", eintrag.profil.identityId)
            put("device_id", eintrag.profil.deviceId)
            put("child_account_id", eintrag.profil.childAccountId)
            put("name", eintrag.profil.name)
            put("supervision_group_id", eintrag.profil.supervisionGroupId)
            put("pin_kind", eintrag.profil.pinKind.name)
            put("pin_hash", eintrag.profil.pinHash)
            put("pin_salt", eintrag.profil.pinSalt)
            put("db_name", eintrag.dbName)
            put("db_password", eintrag.dbPasswort)
            put("identity_secret", eintrag.kennungsgeheimnis)
            put("paired_at", eintrag.profil.pairedAt)
            // Stored as 1 or 0; profile() treats any nonzero value as signed out.
            put("signed_out", if (eintrag.profil.signedOut) 1 else 0)
            // The nest columns are put only when set, so a profile that has not left the nest
            // sends no nest_left_at or nest_left_source at all instead of an explicit NULL.
            eintrag.profil.nestLeftAt?.let { put("nest_left_at", it) }
            eintrag.profil.nestLeftSource?.let { put("nest_left_source", it) }
        })
    }

    /**
     * Vermerkt, wann und woher das Profil das Nest verlassen hat. Ein schon
     * gesetzter Zeitpunkt bleibt unverändert.
     */
    fun setzeNestVerlassen(identityId: String, zeitpunkt: Long, quelle: String) {
        // The IS NULL condition lets only the first call match. If a first call sets 1000, a later
        // call with 2000 matches no row. The source also stays the one stored with 1000, because
        // both columns change in the same update. An unknown identityId matches nothing as well.
        db.aendere(
            "profile",
            ContentValues().apply {
                put("nest_left_at", zeitpunkt)
                put("nest_left_source", quelle)
            },
            "identity_id = ? AND nest_left_at IS NULL",
            identityId,
        )
    }

    /**
     * Only the directory row is removed; nothing here touches the database named in db_name or its
     * password.
     */
    fun entferneProfil(identityId: String) {
        db.entferne("profile", "identity_id = ?", identityId)
    }

    /**
     * Changes only the name column of the row with this identity_id; an unknown id changes no row.
     */
    fun setzeName(identityId: String, name: String) {
        db.aendere("profile", ContentValues().apply { put("name", name) }, "identity_id = ?", identityId)
    }

    /**
     * Goes through the Sql adapter of this same Datenbank and leaves the signed_out change to
     * Abmeldung.setze.
     */
    fun setzeAbgemeldet(identityId: String, abgemeldet: Boolean) {
        Abmeldung.setze(db.alsSql(), identityId, abgemeldet)
    }

    // ---------------------------------------------------------------------
    // Die noch unvollendete Kopplung
    // ---------------------------------------------------------------------

    /** Die laufende Kopplung, falls es eine gibt. */
    fun offeneKopplung(): OffeneKopplung? = db.liesEines(
        """
        SELECT identity_id, device_id, child_account_id, supervision_group_id, identity_secret,
               db_name, db_password, pin_kind, pin_hash, pin_salt, child_name, rules_received, started_at
        FROM pending_pairing WHERE id = 1
        """,
    ) { c ->
        OffeneKopplung(
            identityId = c.getString(0),
            deviceId = c.getString(1),
            childAccountId = c.getString(2),
            supervisionGroupId = c.getString(3),
            kennungsgeheimnis = c.getBlob(4),
            dbName = c.getString(5),
            dbPasswort = c.getBlob(6),
            pinKind = if (c.isNull(7)) null else PinKind.valueOf(c.getString(7)),
            pinHash = if (c.isNull(8)) null else c.getBlob(8),
            pinSalt = if (c.isNull(9)) null else c.getBlob(9),
            childName = if (c.isNull(10)) null else c.getString(10),
            rulesReceived = c.getInt(11) != 0,
            startedAt = c.getLong(12),
        )
    }

    /**
     * The fixed id 1 satisfies the CHECK (id = 1) of pending_pairing, so every call targets the
     * one pairing row. Unlike setzeProfil, this writes the nullable fields even when they are
     * null. A pairing without a PIN or child name therefore stores NULL in those columns, and
     * offeneKopplung reads them back as null.
     */
    fun setzeOffeneKopplung(kopplung: OffeneKopplung) {
        db.schreibe("pending_pairing", ContentValues().apply {
            put("id", 1)
            put("identity_id", kopplung.identityId)
            put("device_id", kopplung.deviceId)
            put("child_account_id", kopplung.childAccountId)
            put("supervision_group_id", kopplung.supervisionGroupId)
            put("identity_secret", kopplung.kennungsgeheimnis)
            put("db_name", kopplung.dbName)
            put("db_password", kopplung.dbPasswort)
            put("pin_kind", kopplung.pinKind?.name)
            put("pin_hash", kopplung.pinHash)
            put("pin_salt", kopplung.pinSalt)
            put("child_name", kopplung.childName)
            // Stored as 1 or 0; offeneKopplung reads any nonzero value as true.
            put("rules_received", if (kopplung.rulesReceived) 1 else 0)
            put("started_at", kopplung.startedAt)
        })
    }

    /**
     * Removes the one pairing row; afterwards offeneKopplung finds no row with id 1.
     */
    fun verwirfOffeneKopplung() {
        db.entferne("pending_pairing", "id = 1")
    }
}
