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
