package de.garvadex.core.db

import android.content.ContentValues

/**
 * Gespeicherte Daten zu einer Paar-Gruppe zweier Kinder: Kennungen und
 * Namen der Kinder, wer getrennt hat und wann das Nest verlassen wurde.
 */
class Kontaktgespraeche(private val db: Datenbank) {

    data class Gespraech(
        /** Die Gruppe, zu der der Eintrag gehoert. */
        val groupId: String,
        val childAId: String,
        val childAName: String,
        val childBId: String,
        val childBName: String,
        /** Anzeigename dessen, der getrennt hat. */
        val separatedByName: String,
        /** Operations-Id, mit der das Nest verlassen wurde. */
        val nestLeftOperationId: String? = null,
        /** Wann das Nest verlassen wurde. */
        val nestLeftAt: Long? = null,
    ) {
        /** Name zur Kennung, oder "" wenn die Kennung nicht zu diesem Paar gehoert. */
        fun name(kindId: String): String =
            if (kindId == childAId) childAName else if (kindId == childBId) childBName else ""
    }

    /** Eintrag zu einer Paar-Gruppe, oder null, wenn es keinen gibt. */
    fun gespraech(gruppeId: String): Gespraech? = db.liesEines(
        "SELECT group_id, child_a_id, child_a_name, child_b_id, child_b_name, separated_by_name, nest_left_operation_id, nest_left_at FROM kontaktgespraech WHERE group_id = ?",
        gruppeId,
    ) {
        // The nest columns are read through isNull so an unset value stays null instead of
        // becoming 0; setzeNestVerlassen treats non-null as already recorded.
        Gespraech(
            it.getString(0), it.getString(1), it.getString(2), it.getString(3),
            it.getString(4), it.getString(5),
            if (it.isNull(6)) null else it.getString(6), if (it.isNull(7)) null else it.getLong(7),
        )
    }

    /**
     * Setzt die Namen eines Paars. Schon gespeicherte Kennungen und Namen
     * bleiben; die neuen gelten nur, wo noch keine (oder leere) stehen.
     */
    fun setzeNamen(
        gruppeId: String,
        childAId: String, childAName: String,
        childBId: String, childBName: String,
    ) {
        // Stored ids win over the new ones, and each name follows its id, not its slot. Example:
        // stored A "k2", B "k1" with blank names; a call with A "k1"/"Anna", B "k2"/"Ben" stores A
        // "k2"/"Ben" and B "k1"/"Anna".
        val bestand = gespraech(gruppeId)
        // Eine Kennung, die die Gruppe schon kennt, gilt.
        val (konkretA, konkretB) =
            (bestand?.childAId?.takeIf { it.isNotBlank() } ?: childAId) to
                (bestand?.childBId?.takeIf { it.isNotBlank() } ?: childBId)
        // Without a stored row, all ids, names and the separator name start empty and the nest
        // fields null.
        val grundlage = bestand ?: Gespraech(gruppeId, "", "", "", "", "")
        schreibe(
            grundlage.copy(
                childAId = konkretA,
                childAName = nameFuer(bestand, childAId, childAName, childBId, childBName, konkretA),
                childBId = konkretB,
                childBName = nameFuer(bestand, childAId, childAName, childBId, childBName, konkretB),
            ),
        )
    }

    /** Der neue Name zu einer Kennung, je nachdem, auf welches Kind sie zeigt. */
    private fun neuerName(
        childAId: String, childAName: String, childBId: String, childBName: String, kindId: String,
    ): String = when (kindId) {
        // A is checked first, so if both new ids are equal, A's name is used; an id that matches
        // neither new id gets "".
        childAId -> childAName
        childBId -> childBName
        else -> ""
    }

    /** Gespeicherter Name gilt; der neue nur, wenn keiner gespeichert ist. */
    private fun nameFuer(
        bestand: Gespraech?,
        childAId: String, childAName: String, childBId: String, childBName: String,
        kindId: String,
    ): String = bestand?.name(kindId)?.takeIf { it.isNotBlank() }
        ?: neuerName(childAId, childAName, childBId, childBName, kindId)

    /** Merkt den Anzeigenamen dessen, der getrennt hat. */
    fun setzeGetrenntVon(gruppeId: String, anzeigename: String) {
        val bestand = gespraech(gruppeId) ?: Gespraech(gruppeId, "", "", "", "", "")
        schreibe(bestand.copy(separatedByName = anzeigename))
    }

    /**
     * Merkt das Verlassen des Nests.
     * false heisst: schon vermerkt, es wird nichts geaendert.
     */
    fun setzeNestVerlassen(gruppeId: String, operationId: String, zeitpunkt: Long): Boolean {
        val bestand = gespraech(gruppeId) ?: Gespraech(gruppeId, "", "", "", "", "")
        // Only the first operation id is kept; a repeated call with another id or time changes
        // nothing.
        if (bestand.nestLeftOperationId != null) return false
        schreibe(bestand.copy(nestLeftOperationId = operationId, nestLeftAt = zeitpunkt))
        return true
    }

    private fun schreibe(g: Gespraech) {
        val v = ContentValues().apply {
            put("group_id", g.groupId)
            put("child_a_id", g.childAId)
            put("child_a_name", g.childAName)
            put("child_b_id", g.childBId)
            put("child_b_name", g.childBName)
            put("separated_by_name", g.separatedByName)
            put("nest_left_operation_id", g.nestLeftOperationId)
            // The column is always put, as null when unset, so every write carries all eight
            // columns.
            g.nestLeftAt?.let { put("nest_left_at", it) } ?: putNull("nest_left_at")
        }
        db.schreibe("kontaktgespraech", v)
    }
}
