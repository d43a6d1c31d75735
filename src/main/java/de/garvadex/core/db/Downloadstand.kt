package de.garvadex.core.db

/**
 * Die Stände des Anhang-Downloads.
 */
object Downloadstand {
    /** Der Anhang ist an diesem Gerät nicht da. */
    const val FEHLT = "Missing"

    /** Es gibt einen Download, an dem man ablesen kann, woran es hängt. */
    const val OFFEN = "Open"
}
