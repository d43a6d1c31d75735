package de.garvadex.core.daten

/**
 * Ein geprüftes Beitrittsangebot: Code, Vorschau und der bestehende Mitgliedschaftsstand.
 */
data class GeprueftesBeitrittsangebot(
    val code: String,
    val vorschau: JoinCodePreview,
    val selbstMitglied: Boolean,
    val bereitsMitgliedKinder: List<String>,
)
