package de.garvadex.core.db

import de.garvadex.core.daten.MediaRef

/** Ein Download, der noch aussteht. */
data class Medienauftrag(val media: MediaRef, val versuche: Int)
