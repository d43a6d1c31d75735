package de.garvadex.core.net

/** Was der Server zu einer Einsendung meldet. */
public data class Annahme(
    val sequence: Int,
    val stateRevision: Long,
    /** Zeitstempel der Annahme; 0, wenn keiner gemeldet wurde. */
    val angenommenAt: Long = 0L,
)
