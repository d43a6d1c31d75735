package de.garvadex.core.daten

/**
 * Die Phasen eines [Einloesevorgang]s.
 */
enum class EinloesePhase { Vorbereitung, Abgeschlossen, Unklar, Abgewiesen }
