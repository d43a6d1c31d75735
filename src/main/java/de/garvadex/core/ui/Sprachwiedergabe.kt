package de.garvadex.core.ui

import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import de.garvadex.core.daten.MediaRef
import de.garvadex.core.medien.Medienquelle
import de.garvadex.core.medien.Medienspeicher

import java.io.File

/**
 * Sprachwiedergabe: EIN gemeinsamer Spieler für alle Unterbereiche. Die Anzeige des
 * Fortschritts lässt sich umhängen; die Wiedergabe bricht nur ab, wenn sie gestoppt
 * wird oder eine andere einsetzt.
 */
object Sprachwiedergabe {

    private var spieler: MediaPlayer? = null
    private var quelle: MediaDataSource? = null
    private val takt = Handler(Looper.getMainLooper())
    private var beiFortschritt: ((Int, Int) -> Unit)? = null
    private var beiEnde: (() -> Unit)? = null

    /** Kennung des gerade geladenen Eintrags. */
    var aktuell: String? = null
        private set

    val laeuft: Boolean get() = spieler?.isPlaying == true

    /**
     * Spielt [ref] ab — oder, wenn [kennung] schon geladen ist, setzt fort und hängt
     * die Anzeige um. Spielt ein anderer, wird er gestoppt.
     */
    fun spiele(
        kennung: String,
        speicher: Medienspeicher,
        ref: MediaRef,
        fortschritt: (verstrichen: Int, gesamt: Int) -> Unit,
        ende: () -> Unit
    ) {
        // If the same entry is still loaded (for example, paused), playback resumes from its
        // position. Only the callbacks are replaced.
        if (aktuell == kennung && spieler != null) {
            beiFortschritt = fortschritt
            beiEnde = ende
            spieler!!.start()
            melde()
            return
        }
        // Any other playback is torn down first, which also clears aktuell and the old callbacks.
        stoppe()
        val neueQuelle = Medienquelle(speicher.leser(ref))
        val neu = MediaPlayer()
        try {
            neu.setDataSource(neueQuelle)
            neu.setOnCompletionListener {
                // beiEnde is captured before stoppe() nulls it, so the current end callback still
                // fires.
                val zuletzt = beiEnde
                stoppe()
                zuletzt?.invoke()
            }
            neu.prepare()
            neu.start()
        } catch (e: Exception) {
            // ende is reported at once on failure, aktuell remains null and the source is closed.
            neu.release(); ende()
            neueQuelle.runCatching { close() }
            return
        }
        // The shared state is set only after start() has succeeded.
        spieler = neu
        quelle = neueQuelle
        aktuell = kennung
        beiFortschritt = fortschritt
        beiEnde = ende
        melde()
    }

    /** Spielt eine LOKALE Datei — dasselbe Häng-Verhalten. */
    fun spieleDatei(
        kennung: String,
        datei: File,
        fortschritt: (verstrichen: Int, gesamt: Int) -> Unit,
        ende: () -> Unit
    ) {
        if (aktuell == kennung && spieler != null) {
            beiFortschritt = fortschritt
            beiEnde = ende
            spieler!!.start()
            melde()
            return
        }
        stoppe()
        val neu = MediaPlayer()
        try {
            neu.setDataSource(datei.absolutePath)
            neu.setOnCompletionListener {
                val zuletzt = beiEnde
                stoppe()
                zuletzt?.invoke()
            }
            neu.prepare()
            neu.start()
        } catch (e: Exception) {
            neu.release(); ende(); return
        }
        spieler = neu
        aktuell = kennung
        beiFortschritt = fortschritt
        beiEnde = ende
        melde()
    }

    /** Hängt die Fortschrittsanzeige auf neue Rückrufe um. */
    fun umhaengen(kennung: String, fortschritt: (Int, Int) -> Unit, ende: () -> Unit) {
        // Ignored unless kennung is the entry currently loaded.
        if (aktuell != kennung) return
        beiFortschritt = fortschritt
        beiEnde = ende
        // A paused player gets no report until it resumes.
        if (spieler?.isPlaying == true) melde()
    }

    /** Hält an (bleibt aber vorbereitet) — Play startet ab der Stelle neu. */
    fun pausiere() {
        spieler?.let { if (it.isPlaying) it.pause() }
        takt.removeCallbacksAndMessages(null)
    }

    fun stoppe() {
        takt.removeCallbacksAndMessages(null)
        spieler?.apply {
            // stop may throw in some player states; release runs regardless.
            runCatching { stop() }
            release()
        }
        spieler = null
        // The data source is closed only after the player holding it has been released.
        runCatching { quelle?.close() }
        quelle = null
        aktuell = null
        beiFortschritt = null
        beiEnde = null
    }

    private fun melde() {
        // Only one tick loop runs at a time; any earlier one is cancelled first.
        takt.removeCallbacksAndMessages(null)
        takt.post(object : Runnable {
            override fun run() {
                val s = spieler ?: return
                runCatching {
                    // Exceptions from the callback or the player queries are swallowed, so the
                    // loop keeps running.
                    beiFortschritt?.invoke(s.currentPosition, s.duration)
                }
                // The loop ends when playback pauses or finishes, or when stoppe clears spieler.
                if (s.isPlaying) takt.postDelayed(this, 200)
            }
        })
    }
}
