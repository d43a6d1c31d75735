package de.garvadex.core.daten

/** Woher ein Medium stammt. */
enum class Medienquelle {
    /** Kamera: Bild oder Video. */
    Kamera,

    /** Galerie: Bild oder Video. */
    Galerie,

    /** Sprachaufnahme. */
    Aufnahme,
}
