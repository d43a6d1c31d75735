package de.garvadex.core.ui

import android.widget.Button
import android.widget.EditText

/**
 * Das Aussehen der Bausteine als Wert. Stellen, die `null` bleiben, tragen nichts bei.
 */
public data class Stil(
    val ueberschrift: Schriftrolle? = null,
    val text: Schriftrolle? = null,
    val hinweis: Schriftrolle? = null,
    val fehler: Schriftrolle? = null,
    val trenner: Int? = null,
    /** Streicht die Eingabefelder. */
    val eingabe: (EditText.() -> Unit)? = null,
    /** Streicht die Knöpfe, je nach ihrer Art. */
    val knopf: (Button.(Knopfart) -> Unit)? = null,
) {
    /**
     * Every slot is null, so builders given this keep only their built-in look.
     */
    public companion object {
        /** Das Aussehen ohne eigene Gestaltung. */
        public val SCHLICHT: Stil = Stil()
    }
}
