package de.garvadex.core.medien

/**
 * Hält eine gemeinsame Sperre.
 */
internal object OhneApp {
    /** Gemeinsames Sperrobjekt. */
    val sperre = Any()
}
