package de.garvadex.guard

/** Schließt den Beitritt ab. */
private suspend fun beitrittStandAnsichtAbschliessen2(activity: MainActivity, operationId: String) {
    // The result is discarded, so the caller learns nothing about success or failure.
    de.garvadex.core.beitrittAbschliessen(activity.kern, operationId)
}
