package de.garvadex.core

import de.garvadex.core.daten.MediaReview

/**
 * Eine geprüfte Freigabe eines Kindes samt der Namen für die Anzeige.
 */
data class Freigabekarte(
    val pruefung: MediaReview,
    /** Anzeigefähiger Kindname. */
    val kindName: String,
    /** Anzeigefähiger Name des Absenders. */
    val absenderName: String,
    /** Anzeigefähiger Name des Ziels. */
    val zielName: String,
    /** Name der Quell-Gruppe, oder `null`. */
    val gruppenName: String?,
    val uebertraegt: Boolean
)
