package de.garvadex.core.daten

/** Ergebnis eines Beitritts: welche Kinder neu bzw. schon bekannt sind und wie es das eigene Profil betrifft. */
data class BeitrittErgebnis(
    /** Kinder, die erstmals aufgenommen wurden. */
    val neueKinder: List<String>,
    /** Bereits bekannte Kinder. */
    val bestehendeKinder: List<String>,
    /** Wurde das eigene Profil aufgenommen? */
    val selbstAufgenommen: Boolean,
    /** Bestand das eigene Profil schon vorher? */
    val selbstBestehend: Boolean,
)
