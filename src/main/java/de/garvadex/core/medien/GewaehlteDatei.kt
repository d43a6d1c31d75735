package de.garvadex.core.medien

import android.net.Uri
import de.garvadex.core.daten.MessageKind

/** Prüfergebnis einer aus der Galerie gewählten Datei. */
class GewaehlteDatei(val uri: Uri, val art: MessageKind, val zuLang: Boolean)
