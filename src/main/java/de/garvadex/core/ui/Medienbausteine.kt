package de.garvadex.core.ui

/** Dauer einer Aufnahme als „m:ss“. */
fun dauerText(ms: Long): String {
    // Negative input shows as 0:00, and seconds are truncated: 125 999 ms gives "2:05". Minutes do
    // not roll over into hours: 3 600 000 ms gives "60:00".
    val s = maxOf(0L, ms) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
