package de.garvadex.core.net

/**
 * Empfänger der Weckrufe, der sich bei [Weckruf] anmeldet.
 */
interface Weckrufziel {
    /** Der Dienst meldet eine neue Weckruf-Adresse. */
    fun neueAdresse(token: String)

    /**
     * Ein Weckruf ist eingegangen.
     */
    fun geweckt()
}
