package de.garvadex.core.ui

/** Aufbau eines Knopfs. */
enum class Knopfart {
    GEFUELLT,
    UMRISS,
    TEXT,
    HELL,
    UMRISS_HELL
}
