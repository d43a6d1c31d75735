/*
 * Formats a byte count as decimal megabytes with a German comma, e.g. 1500000 → "1,5 MB".
 */
package de.garvadex.core

import java.util.Locale

fun groesseAnzeige(bytes: Long): String =
    "%.1f MB".format(Locale.GERMANY, bytes / 1_000_000.0)
