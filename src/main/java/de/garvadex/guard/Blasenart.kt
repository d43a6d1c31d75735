package de.garvadex.guard

/**
 * Darstellung einer Blase.
 */
enum class Blasenart {
    /** Eine eigene Nachricht. */
    EIGEN,

    /** Eine fremde Nachricht. */
    FREMD,

    /** Eine wartende Nachricht. */
    WARTEND,

    /** Eine Nachricht, die nicht gesendet wurde. */
    NICHT_GESENDET,

    /** Ein verborgener Inhalt. */
    VERBORGEN,
}
