package de.garvadex.core

/** Ergebnis einer Abfrage des Update-Servers nach dem aktuellen Build. */
sealed interface ReleaseAbruf {
    /** Der Server nennt einen veröffentlichten Build. */
    data class Veroeffentlicht(val release: AppRelease) : ReleaseAbruf

    /** Für die App ist noch kein Build veröffentlicht. */
    data object KeinBuild : ReleaseAbruf

    /** Server nicht erreichbar oder Antwort unbrauchbar. */
    data class NichtErreichbar(val grund: String) : ReleaseAbruf
}
