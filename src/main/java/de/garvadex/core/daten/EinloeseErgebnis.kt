package de.garvadex.core.daten

/**
 * Das Ergebnis einer Einlösung:
 *
 * - [neueKinder] — neu hinzugekommene Kinder.
 * - [bestehendeKinder] — bereits bekannte Kinder.
 * - [chats] — die betroffenen Chats als Paare.
 */
data class EinloeseErgebnis(
    val neueKinder: List<String>,
    val bestehendeKinder: List<String>,
    val chats: List<Pair<String, String>>,
)
