package de.garvadex.core.net

/**
 * Welche Meldungen schon verarbeitet wurden und welche Gruppen gelöscht sind,
 * dazu ein Block für zusammengehörige Schritte.
 */
interface Empfangsablage {
    /** Führt [block] aus und gibt sein Ergebnis zurück. */
    fun <T> imBlock(block: () -> T): T

    fun bereitsVerarbeitet(id: String): Boolean

    fun geloescht(gruppe: String): Boolean

    /**
     * Records the id with its result so bereitsVerarbeitet reports it as done.
     */
    fun merkeVerarbeitet(id: String, ergebnis: String)

    fun hebeLoeschungAuf(gruppe: String)
}
