package de.garvadex.core.daten

/**
 * Ein Satz Regeln.
 */
data class Rules(
    // Regel Mitlesen
    val readAlong: Boolean = true,
    val mediaControl: Boolean = true,
    // Regel Bilder und Videos senden
    val sendImagesAndVideos: SendMedia = SendMedia.Camera,
    val sendVoice: SendVoice = SendVoice.Record,
    val saveToDevice: Boolean = false,
) {
    /**
     * Startwert equals Rules(), so changing a default above changes it too.
     */
    companion object {
        /** Der Startwert: alle Regeln auf ihren Vorgaben. */
        val Startwert = Rules()
    }
}
