package de.garvadex.core.ui

/** Etwas, das einen Rückweg anbietet. */
interface Rueckweg {
    /**
     * Invoked when the user goes back; the implementer decides what happens.
     */
    val zurueck: () -> Unit
}
