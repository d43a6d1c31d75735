/*
 * Holds setting field names as string constants whose values equal their names, and groups five of
 * them in a set so callers can test whether a field is a permission level.
 */
package de.garvadex.core.daten

/**
 * Die Namen der Einstellungsfelder.
 */
object Einstellungsfeld {
    /**
     * ChildName and GuardianDisplayName are not in freigabestufen.
     */
    const val ChildName = "ChildName"

    const val GuardianDisplayName = "GuardianDisplayName"

    // --- Freigabestufen ---

    const val ReadAlong = "ReadAlong"

    const val MediaControl = "MediaControl"

    const val SendImagesAndVideos = "SendImagesAndVideos"

    const val SendVoice = "SendVoice"

    const val SaveToDevice = "SaveToDevice"

    /** Die Felder, die Freigabestufen sind. */
    val freigabestufen = setOf(
        ReadAlong,
        MediaControl,
        SendImagesAndVideos,
        SendVoice,
        SaveToDevice,
    )
}
