package de.garvadex.guard

/** Der Onlinegang des Abschlusses; danach wird der Ziel-Tab geöffnet. */
internal suspend fun einloesungAbschliessen(activity: MainActivity, ziel: Tab) {
    activity.kern.einloesungAbschliessen()
    // The result is not inspected; the tab opens in every case.
    activity.imVordergrund { activity.oeffneTab(ziel) }
}
