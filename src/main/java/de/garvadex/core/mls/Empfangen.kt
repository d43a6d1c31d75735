package de.garvadex.core.mls

/**
 * Ergebnis des Entpackens eines empfangenen Pakets: welches innere Paket
 * (Anwendung, Gruppenänderung) darin steckte und wer es gesendet hat.
 */
sealed class Empfangen {
    /**
     * The generated equals compares inhalt by array reference, not by content.
     */
    data class Anwendungsnachricht(
        val absenderKennung: String,
        val inhalt: ByteArray,
    ) : Empfangen() {
        companion object
    }

    data class Gruppenaenderung(
        val epoche: ULong,
    ) : Empfangen() {
        companion object
    }

    object Ohne : Empfangen()

    companion object
}
