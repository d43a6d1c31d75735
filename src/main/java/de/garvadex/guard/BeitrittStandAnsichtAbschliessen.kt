/*
 * Passes the activity's kern and the operation id to beitrittAbschliessen.
 */
package de.garvadex.guard

/** Schließt den Beitritt ab. */
suspend fun beitrittStandAnsichtAbschliessen(activity: MainActivity, operationId: String) {
    de.garvadex.core.beitrittAbschliessen(activity.kern, operationId)
}
