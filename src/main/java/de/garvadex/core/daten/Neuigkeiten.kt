package de.garvadex.core.daten

const val BENACHRICHTIGUNG_ZEILEN = 5

/**
 * Text des Zählzeichens: bis 99 steht die Zahl selbst, darüber nur `99+`; bei 0 oder weniger
 * null, also gar kein Zeichen.
 */
fun zaehlmarkenText(anzahl: Int): String? =
    when {
        anzahl <= 0 -> null
        // From 100 upward the badge shows 99+; 99 itself stays numeric.
        anzahl > 99 -> "99+"
        else -> anzahl.toString()
    }
