package de.garvadex.core.daten

/**
 * Regeln für Versand, Prüfung und Speichern von Bildern, Videos und Sprachnachrichten.
 */
object Medienkontrolle {
    /** Ausgehende Medien warten auf Prüfung, außer sie gehen an den eigenen Guardian. */
    fun wartetAusgehend(mediaControl: Boolean, zielIstEigenerGuardian: Boolean): Boolean =
        mediaControl && !zielIstEigenerGuardian

    /**
     * Eingehende Medien warten auf Prüfung, außer sie stammen vom eigenen Guardian
     * oder vom Kind selbst.
     */
    fun wartetEingehend(
        mediaControl: Boolean,
        absenderIstEigenerGuardian: Boolean,
        absenderIstKindSelbst: Boolean,
    ): Boolean = mediaControl && !absenderIstEigenerGuardian && !absenderIstKindSelbst

    /** Kante des gespeicherten Bildes. */
    const val BILD_KANTE = 2048

    /** Kante des Vorschaubildes. */
    const val VORSCHAU_KANTE = 320

    /** Größte Vorschau in Bytes. */
    const val VORSCHAU_MAX_BYTES = 16 * 1024

    /** Kantenlimit der Videos. */
    const val VIDEO_KANTE = 1280

    /** Höchstdauer eines Videos in Millisekunden. */
    const val VIDEO_MAX_MS = 120_000

    /** Höchstgröße eines verschlüsselten Mediums (64 MiB). */
    const val MAX_MEDIA_BYTES = 67_108_864L

    /**
     * Prüft, ob ein Klartext dieser Länge samt 16 Byte je begonnenem 64-KiB-Chunk
     * unter [MAX_MEDIA_BYTES] bleibt.
     */
    fun passtInGrenze(klartextBytes: Long): Boolean =
        klartextBytes + (klartextBytes / 65536 + 1L) * 16 <= MAX_MEDIA_BYTES

    /** Mindestdauer einer Sprachnachricht in Millisekunden. */
    const val SPRACHE_MIN_MS = 1_000

    /** Höchstdauer einer Sprachnachricht in Millisekunden. */
    const val SPRACHE_MAX_MS = 300_000

    /** Höchstzahl der gleichzeitig aus der Galerie gewählten Medien. */
    const val GALERIE_MAX_AUSWAHL = 10

    /** Darf diese Quelle nach den Regeln überhaupt angeboten werden? */
    fun erlaubt(rules: Rules, quelle: Medienquelle): Boolean = when (quelle) {
        // Camera is offered for any setting except None, so the Gallery setting allows the camera
        // as well.
        Medienquelle.Kamera -> rules.sendImagesAndVideos != SendMedia.None
        // Gallery is the only setting that allows picking existing media.
        Medienquelle.Galerie -> rules.sendImagesAndVideos == SendMedia.Gallery
        Medienquelle.Aufnahme -> rules.sendVoice == SendVoice.Record
    }

    /**
     * Stimmt die Nachrichtenart mit der Quelle überein, die geöffnet wurde?
     * Kamera und Galerie erzeugen Bild oder Video; die Aufnahme eine Sprachnachricht.
     */
    fun passt(quelle: Medienquelle, art: MessageKind): Boolean = when (quelle) {
        Medienquelle.Kamera, Medienquelle.Galerie -> art == MessageKind.Image || art == MessageKind.Video
        Medienquelle.Aufnahme -> art == MessageKind.Voice
    }

    /**
     * Der Stand, den die Ansicht zeigt. Ein beendeter oder freigegebener Stand bleibt;
     * sonst gewinnt eine Freigabe vor einer Ablehnung.
     */
    fun zusammenfuehren(bisher: ReviewState, entscheidung: ReviewState): ReviewState = when {
        // Ended is checked first, so it wins even over a later Approved. Moving the Approved check
        // above it would reopen ended reviews.
        bisher == ReviewState.Ended -> ReviewState.Ended
        bisher == ReviewState.Approved -> ReviewState.Approved
        // A later Approved overrides an earlier Rejected, but once Approved is reached a Rejected
        // never reverts it.
        entscheidung == ReviewState.Approved -> ReviewState.Approved
        entscheidung == ReviewState.Rejected -> ReviewState.Rejected
        else -> bisher
    }

    /**
     * Der Stand der Gegenseite: ein beendeter oder freigegebener Stand bleibt, und ein
     * wartender neuer Stand überschreibt keinen bekannten.
     */
    fun peerStand(bisher: ReviewState?, neu: ReviewState): ReviewState = when {
        bisher == ReviewState.Ended -> ReviewState.Ended
        bisher == ReviewState.Approved -> ReviewState.Approved
        // A Waiting update never replaces a known state, so a peer's Rejected stays Rejected. Only
        // when nothing is known yet (null) is Waiting taken over.
        neu == ReviewState.Waiting && bisher != null -> bisher
        else -> neu
    }

    /** Die Prüfung gilt nur, wenn der Absender keines der Profile des Senders ist. */
    fun pruefstandGilt(absender: String, profileDesSenders: Collection<String>): Boolean =
        absender !in profileDesSenders

    /** Speicherbar sind nur verfügbare, nicht gesperrte Bilder und Videos. */
    fun speicherbar(nachricht: Message, eigen: Boolean): Boolean {
        // Voice messages are never storable, whatever their review or availability.
        if (nachricht.kind != MessageKind.Image && nachricht.kind != MessageKind.Video) return false
        // Media must be present and Available, not only referenced.
        if (nachricht.media == null || nachricht.mediaAvailability != MediaAvailability.Available) return false
        // Any other review value, such as Approved, lets the message through.
        if (nachricht.review == ReviewState.Waiting ||
            nachricht.review == ReviewState.Rejected ||
            nachricht.review == ReviewState.Ended
        ) return false
        // Eigene Nachrichten erst, wenn sie gesendet oder zugestellt sind.
        return !eigen ||
            nachricht.state == MessageState.Sent ||
            nachricht.state == MessageState.Delivered
    }
}
