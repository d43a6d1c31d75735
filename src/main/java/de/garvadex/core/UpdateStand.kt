package de.garvadex.core

/** Was der Abgleich mit dem Server über eine installierte App sagt. */
sealed interface UpdateStand {
    /** Auf dem Server liegt ein neueres Build als das installierte. */
    data class UpdateAvailable(val release: AppRelease) : UpdateStand

    /** Die installierte Version ist aktuell. */
    data class UpToDate(val release: AppRelease) : UpdateStand

    /** Der Server kennt für diese App bisher gar kein Build. */
    data object NoBuildPublished : UpdateStand

    /** Der Abruf ist gescheitert; `grund` sagt, woran. */
    data class Unreachable(val grund: String) : UpdateStand
}
