package de.garvadex.core.daten

/**
 * Ein Eintrag des Aktivitäts-Feeds eines Kindes.
 *
 * [details] ist ein freier Schlüssel-Wert-Block je Eintragsart; [subjectId]
 * ist das, woran die Details hängen, sofern es so etwas gibt.
 */
data class FeedEntry(
    /** Kennung des Ereignisses, aus dem der Eintrag stammt. */
    val eventId: String,
    val childAccountId: String,
    val eventKind: String,
    val occurredAt: Long,
    val sequence: Long,
    val actorIdentityId: String,
    val actorDisplayName: String,
    val subjectId: String?,
    val details: Map<String, String>,
)
