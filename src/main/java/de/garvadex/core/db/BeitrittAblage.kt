/*
 * Keeps the local records of group joining and membership changes in five tables: this device's
 * join codes, its own join operations, its own membership changes, the coordinator's prepared
 * GroupMembersJoined copy and received GroupMemberRemoved proofs. Most record kinds have a write
 * method through db.schreibe, a read method through db.lies or db.liesEines, and a discard method
 * through db.entferne. Join rows hold nested data as text: the preview and result as JSON, and the
 * chosen child ids as a comma-joined list. Payloads are stored as UTF-8 text and turned back into
 * bytes on read. BEITRITT_TABELLEN holds the table definitions whose column names the queries here
 * rely on.
 */
package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.BeitrittErgebnis
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.JoinCodePreview
import de.garvadex.core.daten.LocalGroupJoin
import de.garvadex.core.daten.LocalGroupMembershipChange
import de.garvadex.core.daten.LocalJoinCode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Beitritt und Mitgliedschaftswechsel: Beitrittscodes, eigene Beitritte und
 * Wechsel, die vorbereitete Kopie des Koordinators sowie die empfangenen
 * Entfernungsbelege.
 */
class BeitrittAblage(private val db: Datenbank) {
    /** Der von diesem Geraet erzeugte Beitrittscode der Gruppe, falls vorhanden. */
    fun beitrittscode(gruppeId: String): LocalJoinCode? =
        db.liesEines(
            "SELECT group_id, code, code_hash, accompanying_text, created_at, expires_at " +
                "FROM join_code WHERE group_id = ?", gruppeId,
        ) { c ->
            LocalJoinCode(
                c.getString(0), c.getString(1), c.getString(2),
                if (c.isNull(3)) null else c.getString(3), c.getLong(4), c.getLong(5),
            )
        }

    /**
     * Writes all six columns. group_id is the primary key of join_code, so the table holds at most
     * one code per group. A null accompanyingText is stored as SQL NULL, which beitrittscode
     * checks with isNull and returns as null.
     */
    fun setzeBeitrittscode(code: LocalJoinCode) {
        val werte = ContentValues().apply {
            put("group_id", code.groupId); put("code", code.code)
            put("code_hash", code.codeHash); put("accompanying_text", code.accompanyingText)
            put("created_at", code.createdAt); put("expires_at", code.expiresAt)
        }
        db.schreibe("join_code", werte)
    }

    /** Laesst den Beitrittscode der Gruppe fallen (Ablauf, Ersatz oder Rueckzug). */
    fun verwirfBeitrittscode(gruppeId: String) {
        // Deletes by group id. Any later beitrittscode call for that group then finds no row and
        // returns null.
        db.entferne("join_code", "group_id = ?", gruppeId)
    }

    // --- Beitritt (eigener Vorgang) ---

    /** Alle von diesem Geraet begonnenen Beitritte, aelteste zuerst. */
    fun beitritte(): List<LocalGroupJoin> =
        db.lies(
            """
        SELECT operation_id, group_id, code_hash, request, selected_child_ids, join_self, state, preview,
               created_at, waiting, result, rejection_reason
        FROM group_join ORDER BY created_at, operation_id
        """,
        ) { c ->
            val auswahl = c.getString(4).split(',').filter { it.isNotBlank() }
            // Constructor arguments follow the SELECT column positions 0 to 11. The selection
            // above reverses the comma join in setzeBeitritt: "a,b" gives [a, b], and an empty
            // selection stored as "" splits into one blank entry that the filter drops, giving an
            // empty list. join_self turns from 1/0 back into a Boolean. The waiting, result and
            // rejection_reason columns are checked with isNull before they are read.
            LocalGroupJoin(
                c.getString(0),
                c.getString(1),
                c.getString(2),
                c.getString(3),
                auswahl,
                c.getInt(5) != 0,
                c.getString(6),
                liesVorschau(c.getString(7)),
                c.getLong(8),
                if (c.isNull(9)) null else c.getString(9),
                if (c.isNull(10)) null else liesErgebnis(c.getString(10)),
                if (c.isNull(11)) null else c.getString(11),
            )
        }

    /**
     * Reads and parses the whole group_join table on each call, then searches in memory. Returns
     * null when no operation id matches.
     */
    fun beitritt(operationId: String): LocalGroupJoin? =
        beitritte().firstOrNull { it.operationId == operationId }

    /**
     * Writes every column. selectedChildIds is joined with commas and joinSelf is stored as 1 or
     * 0. Preview and result go through the JSON helpers below. A null ergebnis becomes SQL NULL,
     * which beitritte reads back as null instead of calling liesErgebnis.
     */
    fun setzeBeitritt(beitritt: LocalGroupJoin) {
        val werte = ContentValues().apply {
            put("operation_id", beitritt.operationId); put("group_id", beitritt.groupId)
            put("code_hash", beitritt.codeHash); put("request", beitritt.request)
            put("selected_child_ids", beitritt.selectedChildIds.joinToString(","))
            put("join_self", if (beitritt.joinSelf) 1 else 0); put("state", beitritt.state)
            put("preview", schreibeVorschau(beitritt.preview))
            put("created_at", beitritt.createdAt); put("waiting", beitritt.waiting)
            put("result", beitritt.ergebnis?.let { schreibeErgebnis(it) })
            put("rejection_reason", beitritt.abweisungsgrund)
        }
        db.schreibe("group_join", werte)
    }

    fun verwirfBeitritt(operationId: String) {
        db.entferne("group_join", "operation_id = ?", operationId)
    }

    /**
     * accompanyingText is only added when it is non-null. liesVorschau uses has() on that key to
     * restore null, so the key name must match in both methods.
     */
    private fun schreibeVorschau(v: JoinCodePreview): String = JSONObject().apply {
        put("groupId", v.groupId); put("codeHash", v.codeHash)
        put("creatorIdentityId", v.creatorIdentityId)
        put("creatorDisplayName", v.creatorDisplayName); put("groupName", v.groupName)
        v.accompanyingText?.let { put("accompanyingText", it) }
        put("expiresAt", v.expiresAt)
    }.toString()

    /**
     * Text that does not parse falls back to an empty object instead of failing the whole list.
     * Every string field then reads as the optString default "", and expiresAt reads as 0.
     */
    private fun liesVorschau(roh: String): JoinCodePreview {
        val obj = runCatching { JSONObject(roh) }.getOrDefault(JSONObject())
        return JoinCodePreview(
            obj.optString("groupId"), obj.optString("codeHash"),
            obj.optString("creatorIdentityId"), obj.optString("creatorDisplayName"),
            obj.optString("groupName"),
            if (obj.has("accompanyingText")) obj.optString("accompanyingText") else null,
            obj.optLong("expiresAt"),
        )
    }

    /**
     * Child id lists become JSON string arrays. The keys used here ("added", "existing",
     * "selfAdded", "selfExisting") must match the ones liesErgebnis reads.
     */
    private fun schreibeErgebnis(e: BeitrittErgebnis): String = JSONObject().apply {
        put("added", JSONArray(e.neueKinder)); put("existing", JSONArray(e.bestehendeKinder))
        put("selfAdded", e.selbstAufgenommen); put("selfExisting", e.selbstBestehend)
    }.toString()

    /**
     * Any parse or type error turns the whole result into null, so a damaged result column looks
     * like no result yet. A missing array gives an empty list, and a missing flag gives false
     * through optBoolean.
     */
    private fun liesErgebnis(roh: String): BeitrittErgebnis? = runCatching {
        val o = JSONObject(roh)
        fun liste(name: String): List<String> {
            val a = o.optJSONArray(name) ?: return emptyList()
            return (0 until a.length()).map { a.getString(it) }
        }
        BeitrittErgebnis(
            liste("added"), liste("existing"), o.optBoolean("selfAdded"),
            o.optBoolean("selfExisting"),
        )
    }.getOrNull()

    // --- Mitgliedswechsel (eigener Vorgang) ---

    fun aenderungen(): List<LocalGroupMembershipChange> =
        db.lies(
            """
        SELECT operation_id, group_id, kind, member_kind, member_id, member_display_name, request, state, created_at
        FROM group_membership_change ORDER BY created_at, operation_id
        """,
        ) { c ->
            LocalGroupMembershipChange(
                c.getString(0),
                c.getString(1),
                c.getString(2),
                GroupMemberKind.valueOf(c.getString(3)),
                c.getString(4),
                c.getString(5),
                c.getString(6),
                c.getString(7),
                c.getLong(8),
            )
        }

    /**
     * Like beitritt, this loads every membership change and filters in memory. It returns null
     * when no operation id matches.
     */
    fun aenderung(operationId: String): LocalGroupMembershipChange? =
        aenderungen().firstOrNull { it.operationId == operationId }

    /** Der aelteste gespeicherte Wechsel einer Gruppe, falls vorhanden. */
    fun aenderungFuer(gruppeId: String): LocalGroupMembershipChange? =
        aenderungen().firstOrNull { it.groupId == gruppeId }

    /**
     * memberKind is stored by its enum constant name, and aenderungen reads it back with
     * GroupMemberKind.valueOf. Renaming a constant makes existing rows throw
     * IllegalArgumentException when they are read.
     */
    fun setzeAenderung(a: LocalGroupMembershipChange) {
        val werte = ContentValues().apply {
            put("operation_id", a.operationId); put("group_id", a.groupId)
            put("kind", a.kind); put("member_kind", a.memberKind.name)
            put("member_id", a.memberId); put("member_display_name", a.memberDisplayName)
            put("request", a.request); put("state", a.state); put("created_at", a.createdAt)
        }
        db.schreibe("group_membership_change", werte)
    }

    fun verwirfAenderung(operationId: String) {
        db.entferne("group_membership_change", "operation_id = ?", operationId)
    }

    // --- GroupMembersJoined-Kopie des Koordinators ---

    /** Merkt sich das GroupMembersJoined, das dieses Geraet als Koordinator
     * vorbereitet hat, unter der Beitrittsplan-Id. */
    fun merkeVorbereitet(planId: String, gruppeId: String, nutzlast: ByteArray) {
        // The payload bytes are stored as UTF-8 text, and vorbereitet encodes them back. The bytes
        // read back match the bytes written only if the payload is valid UTF-8. plan_id is the
        // primary key, so the table holds one prepared copy per plan.
        val werte = ContentValues().apply {
            put("plan_id", planId); put("group_id", gruppeId)
            put("nutzlast", String(nutzlast, Charsets.UTF_8))
        }
        db.schreibe("join_plan_vorbereitet", werte)
    }

    /** Die vorbereitete GroupMembersJoined-Kopie des Plans. */
    fun vorbereitet(planId: String): ByteArray? =
        db.liesEines(
            "SELECT nutzlast FROM join_plan_vorbereitet WHERE plan_id = ?", planId,
        ) { c -> c.getString(0).toByteArray(Charsets.UTF_8) }

    /** Laesst die vorbereitete Kopie des Plans fallen. */
    fun verwirfVorbereitet(planId: String) {
        // Removes the prepared copy. After this, vorbereitet returns null for the plan.
        db.entferne("join_plan_vorbereitet", "plan_id = ?", planId)
    }

    // --- Empfangener GroupMemberRemoved-Beleg ---

    /** Speichert ein empfangenes, unterschriebenes `GroupMemberRemoved` je Vorgang,
     * damit der Koordinator des Feed-Plans es in seine eigene
     * `ChildRemovedFromGroup` einbetten kann. Gibt das Ergebnis von
     * `ergaenze` zurueck. */
    fun merkeEntferntBeleg(operationId: String, gruppeId: String, nutzlast: ByteArray): Boolean {
        // Uses the same UTF-8 text storage as the prepared copy. Unlike the other write methods,
        // this one calls db.ergaenze and passes its Boolean on to the caller. operation_id is the
        // primary key, so the table holds at most one proof per operation.
        val werte = ContentValues().apply {
            put("operation_id", operationId); put("group_id", gruppeId)
            put("nutzlast", String(nutzlast, Charsets.UTF_8))
        }
        return db.ergaenze("member_removed_beleg", werte)
    }

    /** Das gespeicherte `GroupMemberRemoved` je Vorgang, oder `null`, wenn keines
     * empfangen wurde. */
    fun entferntBeleg(operationId: String): ByteArray? =
        db.liesEines(
            "SELECT nutzlast FROM member_removed_beleg WHERE operation_id = ?",
            operationId,
        ) { c -> c.getString(0).toByteArray(Charsets.UTF_8) }
}

/**
 * Each statement uses CREATE TABLE IF NOT EXISTS, so running the list again on an existing
 * database leaves the tables as they are. Column names must match the queries and ContentValues
 * keys in BeitrittAblage. Only accompanying_text, waiting, result and rejection_reason may be
 * NULL, and these are the columns the readers check with isNull.
 */
val BEITRITT_TABELLEN = listOf(
    """
    -- Ein von diesem Geraet erzeugter Beitrittscode mit Klartext
    -- (LocalJoinCode). Hoechstens einer je Gruppe; der Betreiber kennt nur
    -- den Hash. Faellt weg mit Ablauf, Ersatz oder Rueckzug.
    CREATE TABLE IF NOT EXISTS join_code (
        group_id TEXT PRIMARY KEY,
        code TEXT NOT NULL,
        code_hash TEXT NOT NULL,
        accompanying_text TEXT,
        created_at INTEGER NOT NULL,
        expires_at INTEGER NOT NULL
    )
    """,
    """
    -- Ein Beitritt, den dieses Geraet begonnen hat (LocalGroupJoin) - vor
    -- dem ersten Absenden, samt der exakten Anfrage. Mehrere duerfen offen
    -- sein, jeder unter seiner OperationId.
    CREATE TABLE IF NOT EXISTS group_join (
        operation_id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        code_hash TEXT NOT NULL,
        request TEXT NOT NULL,
        selected_child_ids TEXT NOT NULL,
        join_self INTEGER NOT NULL,
        state TEXT NOT NULL,
        preview TEXT NOT NULL,
        created_at INTEGER NOT NULL,
        waiting TEXT,
        result TEXT,
        rejection_reason TEXT
    )
    """,
    """
    -- Entfernen, Herausnehmen, Austritt (LocalGroupMembershipChange): vor
    -- dem ersten Absenden, samt Anfrage einschliesslich Chiffrat.
    CREATE TABLE IF NOT EXISTS group_membership_change (
        operation_id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        kind TEXT NOT NULL,
        member_kind TEXT NOT NULL,
        member_id TEXT NOT NULL,
        member_display_name TEXT NOT NULL DEFAULT '',
        request TEXT NOT NULL,
        state TEXT NOT NULL,
        created_at INTEGER NOT NULL
    )
    """,
    """
    -- Das GroupMembersJoined, das dieses Geraet als Koordinator eines
    -- Beitrittsplans vorbereitet hat: Seine eigene Nachricht bekommt es nicht
    -- zugestellt; die eigenen Verlaufseintraege entstehen nach dem Abschluss
    -- aus dieser Kopie mit Sequenz und Zeit des Betreibers.
    CREATE TABLE IF NOT EXISTS join_plan_vorbereitet (
        plan_id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        nutzlast TEXT NOT NULL
    )
    """,
    """
    -- Das empfangene, unterschriebene GroupMemberRemoved je Vorgang: Der
    -- Koordinator eines Feed-Plans bettet es in ChildRemovedFromGroup ein, damit
    -- die anderen Guardians des Kindes den Eintrag pruefen koennen (F4/S2).
    CREATE TABLE IF NOT EXISTS member_removed_beleg (
        operation_id TEXT PRIMARY KEY,
        group_id TEXT NOT NULL,
        nutzlast TEXT NOT NULL
    )
    """,
)
