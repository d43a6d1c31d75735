package de.garvadex.core.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Verschlüsselte lokale Datenbank auf SQLCipher. */
class Datenbank private constructor(private val db: SQLiteDatabase) : AutoCloseable {
    override fun close() = db.close()

    /** Liest alle Zeilen und bildet jede mit [abbildung] ab; der [Cursor] wird danach geschlossen. */
    fun <T> lies(sql: String, vararg args: Any?, abbildung: (Cursor) -> T): List<T> =
        db.rawQuery(sql, *args).use { c -> buildList { while (c.moveToNext()) add(abbildung(c)) } }

    /**
     * Reads every matching row and returns the first, or null when there is none.
     */
    fun <T> liesEines(sql: String, vararg args: Any?, abbildung: (Cursor) -> T): T? =
        lies(sql, *args, abbildung = abbildung).firstOrNull()

    fun schreibe(tabelle: String, werte: ContentValues) {
        // CONFLICT_REPLACE deletes the colliding row and inserts a new one, so columns missing
        // from werte get their defaults instead of keeping their old values.
        db.insertWithOnConflict(tabelle, null, werte, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Fügt eine Zeile ein, sofern sie mit keiner vorhandenen kollidiert. Liefert `true`, wenn
     * die Zeile eingefügt wurde.
     */
    fun ergaenze(tabelle: String, werte: ContentValues): Boolean =
        db.insertWithOnConflict(tabelle, null, werte, SQLiteDatabase.CONFLICT_IGNORE) != -1L

    /** Setzt die Spalten aus [werte] in allen Zeilen, auf die [wo] zutrifft. */
    fun aendere(tabelle: String, werte: ContentValues, wo: String, vararg args: Any?) {
        // Table, column names and wo go into the SQL verbatim; only values are bound. The SET
        // values come first, then args. For example, werte {state, at} with wo "id = ?" gives
        // "UPDATE t SET state = ?, at = ? WHERE id = ?" bound to [state, at, id].
        val spalten = werte.keySet().toList()
        val zuweisung = spalten.joinToString(", ") { "$it = ?" }
        db.execSQL("UPDATE $tabelle SET $zuweisung WHERE $wo", (spalten.map { werte[it] } + args).toTypedArray())
    }

    fun entferne(tabelle: String, wo: String, vararg args: Any?) {
        db.execSQL("DELETE FROM $tabelle WHERE $wo", args)
    }

    /** Eine frei geschriebene Änderung für das, was die Spaltenbeschreibung nicht ausdrückt. */
    fun aendereRoh(sql: String, vararg args: Any?) {
        db.execSQL(sql, args)
    }

    /** Atomaerer Mehrschritt als Block. Scheitert er, wird automatisch zurueckgerollt. */
    fun <T> imBlock(block: () -> T): T {
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only after block returns normally. An exception skips
            // it, so endTransaction in finally rolls back every step, and the exception still
            // reaches the caller.
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        fun oeffne(context: Context, name: String, passwort: ByteArray, schema: List<String>): Datenbank {
            // The SQLCipher native library must be loaded before the first SQLiteDatabase call.
            System.loadLibrary("sqlcipher")
            val pfad = context.applicationContext.getDatabasePath(name)
            // On first start the database directory may not exist yet.
            pfad.parentFile?.mkdirs()
            val db = SQLiteDatabase.openOrCreateDatabase(pfad, passwort, null, null)
            // Ein Nachtrag (ALTER TABLE) darf scheitern, etwa an einer schon vorhandenen
            // Spalte; jeder andere Befehl nicht.
            for (befehl in schema) {
                // Leading whitespace and letter case are ignored, so "  alter table" also counts
                // as a tolerated addition.
                if (befehl.trimStart().startsWith("ALTER TABLE", ignoreCase = true)) {
                    runCatching { db.execSQL(befehl) }
                } else {
                    db.execSQL(befehl)
                }
            }
            return Datenbank(db)
        }

        /** Löscht die Datenbank [name]. */
        fun entferne(context: Context, name: String) {
            // Android's deleteDatabase also removes the journal files that belong to the database.
            context.applicationContext.deleteDatabase(name)
        }
    }
}
