package de.garvadex.core.net

/** Wie ein Eintrag ausging. */
enum class Auftragsausgang {
    /**
     * The entry is finished and is not taken up again.
     */
    Erledigt,

    /** Später erneut greifen. */
    Wiederholen,
}
