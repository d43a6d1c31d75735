package de.garvadex.core.daten

/**
 * Art der Geraete-PIN: Ziffern oder Bilderfolge.
 */
enum class PinKind { Digits, Pictures }
