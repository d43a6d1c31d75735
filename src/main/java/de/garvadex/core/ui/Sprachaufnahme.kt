package de.garvadex.core.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import de.garvadex.core.medien.Aufbereitung

import java.io.File

/**
 * Sprachaufnahme: ein Rekorder zugleich, mit einem Takt, der die Laufzeit meldet.
 */
class Sprachaufnahme(private val context: Context) {

    private var rekorder: MediaRecorder? = null
    private var beginn = 0L
    private val takt = Handler(Looper.getMainLooper())

    val nimmtAuf: Boolean get() = rekorder != null

    /** Millisekunden seit dem Beginn; 0, wenn nicht aufgenommen wird. */
    val laufzeit: Long get() = if (rekorder == null) 0L else System.currentTimeMillis() - beginn

    /**
     * Beginnt zu nehmen. [jeTakt] erhält alle 250 ms die Laufzeit;
     * [vonSelbstZuEnde] tritt ein, wenn der Rekorder von selbst endet.
     */
    fun starte(
        ziel: File,
        jeTakt: (verstrichenMs: Long) -> Unit,
        vonSelbstZuEnde: () -> Unit
    ): Boolean {
        verwirf()  // eine Aufnahme zugleich, niemals zwei
        var neuer: MediaRecorder? = null
        return try {
            neuer = Aufbereitung.sprachrekorder(context, ziel) {
                // Auf den Hauptpfad wechseln.
                takt.post(vonSelbstZuEnde)
            }
            neuer.start()
            // Fields are set only after start() succeeds, so a failed start leaves nimmtAuf false.
            rekorder = neuer
            beginn = System.currentTimeMillis()
            // Der Takt schlägt, solang die Aufnahme lebt.
            takt.post(object : Runnable {
                override fun run() {
                    // The tick ends itself once stoppe or verwirf has cleared rekorder.
                    if (rekorder == null) return
                    jeTakt(laufzeit)
                    // Ticks every 250 ms, so jeTakt is called about four times per second.
                    takt.postDelayed(this, 250)
                }
            })
            true
        } catch (e: Exception) {
            // A recorder that was built but did not start gives the microphone back.
            neuer?.release()
            rekorder = null
            false
        }
    }

    /** Beendet die Aufnahme. Liefert, ob sie geschrieben wurde (MediaRecorder wirft sonst). */
    fun stoppe(): Boolean {
        val laufend = rekorder ?: return false
        // rekorder is cleared before stop(), so laufzeit and the tick treat the recording as ended
        // even if stop throws.
        rekorder = null
        takt.removeCallbacksAndMessages(null)
        return try {
            laufend.stop()
            true
        } catch (e: RuntimeException) {
            false  // die Aufnahme ist unbrauchbar
        } finally {
            // Released whether stop succeeded or threw.
            laufend.release()
        }
    }

    /**
     * May also be called with nothing recording; it then only clears the tick.
     */
    fun verwirf() {
        rekorder?.let {
            try { it.stop() } catch (e: Throwable) { /* schon beendet ist gut genug */ }
            it.release()
        }
        rekorder = null
        takt.removeCallbacksAndMessages(null)
    }
}
