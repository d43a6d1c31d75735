package de.garvadex.core

/** Angebot, eigene Kinder oder sich selbst direkt in eine Gruppe aufzunehmen. */
data class DirekteAufnahmeAngebot(
    val gruppeId: String,
    val gruppenname: String,
    /** Ids der Kinder, die schon Mitglied der Gruppe sind. */
    val bereitsMitgliedKinder: List<String>,
    /** Ist der Nutzer selbst schon auch drin? */
    val selbstMitglied: Boolean,
) {
    /**
     * Ob es für *diesen* Nutzer überhaupt etwas zu holen gibt: Ist er selbst schon
     * Mitglied, dann nur, wenn noch ein eigenes Kind fehlt.
     */
    fun hatEtwas(eigeneKinder: List<String>): Boolean =
        !selbstMitglied || eigeneKinder.any { it !in bereitsMitgliedKinder }
}
