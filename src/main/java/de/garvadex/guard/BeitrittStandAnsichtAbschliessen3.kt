package de.garvadex.guard

/** Schließt den Beitritt ab. */
private suspend fun beitrittStandAnsichtAbschliessen3(activity: MainActivity,
                                                operationId: String) {
    // Nothing is returned, so the outcome is not reported to the caller.
    de.garvadex.core.beitrittAbschliessen(activity.kern, operationId)
}
