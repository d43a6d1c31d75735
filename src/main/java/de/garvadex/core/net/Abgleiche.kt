package de.garvadex.core.net

/**
 * Merkt, welche Abgleiche gelaufen sind und welche noch verlangt oder nachher auszuführen sind.
 * Ein gelaufener Schritt wird nicht zweimal ausgeführt.
 */
internal class Abgleiche<A>(
    private val ausfuehren: (A) -> Boolean,
) {
    private val gelaufen = mutableSetOf<A>()
    private val verlangt = mutableSetOf<A>()
    private val danach = mutableSetOf<A>()

    @Synchronized
    fun beginne() {
        gelaufen.clear()
        verlangt.clear()
        danach.clear()
    }

    @Synchronized
    fun gelaufen(art: A): Boolean = art in gelaufen

    /** Merkt die noch nicht gelaufenen [arten] vor und wirft dann [NachAbgleichErneut]. */
    @Synchronized
    @Throws(NachAbgleichErneut::class)
    fun verlange(grund: String, vararg arten: A) {
        val offen = arten.filterNot { it in gelaufen }
        // If every requested step has already run, the caller simply continues and no exception is
        // thrown.
        if (offen.isEmpty()) return
        verlangt.addAll(offen)
        throw NachAbgleichErneut(grund)
    }

    /** Führt die angeforderten Schritte aus und meldet, ob einer davon lief. */
    fun fuehreAus(): Boolean {
        // Copies and clears the requests under the lock, then runs the steps outside it, so other
        // threads are not held up. Requests made during the run wait for the next call. A step
        // returning false is not marked as run and is dropped until it is requested again.
        val offen =
            synchronized(this) {
                (verlangt - gelaufen).toList().also { verlangt.clear() }
            }
        var ausgefuehrt = false
        for (art in offen) {
            if (ausfuehren(art)) {
                synchronized(this) { gelaufen.add(art) }
                ausgefuehrt = true
            }
        }
        return ausgefuehrt
    }

    @Synchronized
    fun nachher(art: A) {
        danach.add(art)
    }

    fun fuehreNachherAus() {
        val offen =
            synchronized(this) {
                (danach - gelaufen).toList().also { danach.clear() }
            }
        for (art in offen) {
            if (ausfuehren(art)) synchronized(this) { gelaufen.add(art) }
        }
    }
}
