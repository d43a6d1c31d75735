package de.garvadex.core.db

/**
 * Schmale Schnittstelle zu einer SQL-Datenbank.
 */
interface Sql {
    /** Führt eine Abfrage aus; die Zeilen kommen als Listen von Spaltenwerten. */
    fun abfrage(sql: String, vararg args: Any?): List<List<Any?>>

    /** Führt einen ändernden Befehl aus. */
    fun ausfuehren(sql: String, vararg args: Any?)

    /** Führt [block] als zusammenhängenden Block aus und liefert sein Ergebnis. */
    fun <T> imBlock(block: () -> T): T
}

/** Erste Spalte jeder Zeile als Text; Zeilen ohne Text fallen weg. */
fun Sql.texte(
    sql: String,
    vararg args: Any?,
): List<String> =
    abfrage(sql, *args).mapNotNull { it.firstOrNull() as? String }

/** Platteninhalt aus einer Spalte als Zahl (0, wenn nichts da ist). */
fun Sql.zahl(
    sql: String,
    vararg args: Any?,
): Long =
    (abfrage(sql, *args).firstOrNull()?.firstOrNull() as? Number)?.toLong() ?: 0L

/**
 * Stellt die [Datenbank] als [Sql] bereit: Abfragen liefern jede Zeile als
 * Liste ihrer Spaltenwerte.
 */
fun Datenbank.alsSql(): Sql =
    object : Sql {
        // One list per row, values in column order; a query that matches no rows gives an empty
        // list.
        override fun abfrage(
            sql: String,
            vararg args: Any?,
        ): List<List<Any?>> = lies(sql, *args) { cursor -> (0 until cursor.columnCount).map { cursor.wert(it) } }

        override fun ausfuehren(
            sql: String,
            vararg args: Any?,
        ) {
            aendereRoh(sql, *args)
        }

        override fun <T> imBlock(block: () -> T): T = this@alsSql.imBlock(block)
    }

/**
 * Maps each cell's SQLite storage class to a Kotlin value. Integers always come back as Long and
 * floats as Double, which zahl relies on when it casts to Number.
 */
private fun android.database.Cursor.wert(spalte: Int): Any? =
    when (getType(spalte)) {
        android.database.Cursor.FIELD_TYPE_NULL -> null
        android.database.Cursor.FIELD_TYPE_INTEGER -> getLong(spalte)
        android.database.Cursor.FIELD_TYPE_FLOAT -> getDouble(spalte)
        android.database.Cursor.FIELD_TYPE_BLOB -> getBlob(spalte)
        else -> getString(spalte)
    }
