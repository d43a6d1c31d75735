package de.garvadex.core.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.medien.Medienquelle
import de.garvadex.core.medien.Medienspeicher
import java.io.File

/**
 * Videospieler auf einer TextureView: passt das Bild in den Rahmen ein und
 * meldet Zustand und Fortschritt, damit ein eigenes Bedienfeld sie zeigen kann.
 */
class Videospieler(context: Context) : FrameLayout(context) {

    private val flaeche = TextureView(context)
    private var oberflaeche: Surface? = null
    private var spieler: MediaPlayer? = null
    private var quelle: MediaDataSource? = null
    /** Aufbau, sobald eine Fläche vorliegt; das Laden kann vor der Fläche kommen. */
    private var bereit: ((MediaPlayer) -> Unit)? = null
    private val takt = Handler(Looper.getMainLooper())

    /** Wird bei Start, Pause und Ende mit (läuft) aufgerufen. */
    var beiZustand: ((Boolean) -> Unit)? = null
    /** Wird zeitweise mit (position, dauer) in Millisekunden aufgerufen. */
    var beiFortschritt: ((Int, Int) -> Unit)? = null

    init {
        addView(flaeche, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        flaeche.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(textur: SurfaceTexture, breite: Int, hoehe: Int) {
                oberflaeche = Surface(textur)
                bereit?.let { vorbereiten(it) }
            }
            override fun onSurfaceTextureSizeChanged(textur: SurfaceTexture, breite: Int, hoehe: Int) = passeAn()
            // Returning true lets the TextureView release the texture itself. Player and Surface
            // are released here first.
            override fun onSurfaceTextureDestroyed(textur: SurfaceTexture): Boolean { freigeben(); return true }
            override fun onSurfaceTextureUpdated(textur: SurfaceTexture) = Unit
        }
    }

    /** Lädt verschlüsseltes Video über eine Medienquelle. */
    fun ladeVerschluesselt(speicher: Medienspeicher, ref: MediaRef) {
        val frueher = quelle
        val q = Medienquelle(speicher.leser(ref)).also { quelle = it }
        laden { it.setDataSource(q) }
        // An earlier video's source is closed once laden has released the player that read it.
        frueher?.runCatching { close() }
    }

    /** Spielt unverschlüsseltes Video aus einer Datei ab. */
    fun ladeDatei(datei: File) = laden { it.setDataSource(datei.absolutePath) }

    /** Spielt einen content:-Eintrag ab. */
    fun ladeUri(uri: Uri) = laden { it.setDataSource(context, uri) }

    /** Kommt, sobald eine Fläche verfügbar ist – jetzt oder nachgereicht. */
    private fun laden(setzen: (MediaPlayer) -> Unit) {
        // A player of an earlier video goes first, so it holds neither the surface nor its source.
        spieler?.release(); spieler = null
        // Kept so that onSurfaceTextureAvailable can build the player once a surface arrives; if
        // the surface already exists, the player is built right away.
        bereit = setzen
        if (oberflaeche != null) vorbereiten(setzen)
    }

    private fun vorbereiten(setzen: (MediaPlayer) -> Unit) {
        // Cleared first, so a later surface does not prepare the same source a second time.
        bereit = null
        val neu = MediaPlayer()
        try {
            setzen(neu)
            neu.setSurface(oberflaeche)
            neu.setOnVideoSizeChangedListener { _, _, _ -> passeAn() }
            neu.setOnCompletionListener {
                beiZustand?.invoke(false)
                melde()
            }
            // prepare() is synchronous and blocks the calling thread until the source is ready.
            neu.prepare()
            neu.seekTo(1)           // erstes Bild statt schwarzer Anfangsfläche
        } catch (e: Exception) {
            // On failure, the half-built player is released and spieler keeps its previous value.
            // Nothing is reported to beiZustand.
            neu.release()
            return
        }
        // Assigned only after prepare succeeded, so laeuft, dauer and passeAn never see an
        // unprepared player.
        spieler = neu
        passeAn()
        melde()
    }

    fun spielen() { spieler?.start(); beiZustand?.invoke(true); melde() }
    fun pause() { spieler?.pause(); beiZustand?.invoke(false) }
    val laeuft: Boolean get() = spieler?.isPlaying == true
    fun springe(ms: Int) { spieler?.seekTo(ms); melde() }
    val dauer: Int get() = spieler?.duration ?: 0

    /** Gibt Spieler, Medienquelle und Fläche frei; beim Lösen vom Fenster und beim Verlust der Fläche. */
    fun freigeben() {
        // Pending progress ticks are dropped before the player goes, so none reaches
        // beiFortschritt afterwards.
        takt.removeCallbacksAndMessages(null)
        spieler?.release(); spieler = null
        // A failing close is ignored, so the Surface below is still released.
        quelle?.runCatching { close() }; quelle = null
        oberflaeche?.release(); oberflaeche = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        freigeben()
    }

    /** Das Video passend eingepaßt und zentriert im Rahmen. */
    private fun passeAn() {
        val neu = spieler ?: return
        val bw = neu.videoWidth.toFloat()
        val bh = neu.videoHeight.toFloat()
        // Sizes are zero until the video size is known and the view has been laid out.
        if (bw <= 0f || bh <= 0f || width == 0 || height == 0) return
        // TextureView stretches the picture to the view, so the matrix scales it back. For
        // example, with a 1000x500 view and 1920x1080 video, skala is 0.463, x scales by 0.889 and
        // y by 1.0. The result is a centred picture 889 px wide.
        val skala = minOf(width / bw, height / bh)
        val matrix = Matrix()
        matrix.setScale(bw * skala / width, bh * skala / height, width / 2f, height / 2f)
        flaeche.setTransform(matrix)
    }

    /** Meldet den Stand in etwa fünf Hertz, solange das Video läuft. */
    private fun melde() {
        // Only one tick chain may run. Each call restarts it with an immediate report.
        takt.removeCallbacksAndMessages(null)
        takt.post(object : Runnable {
            override fun run() {
                val neu = spieler ?: return
                // Exceptions from the player or the callback are swallowed, so the main thread
                // keeps running.
                runCatching { beiFortschritt?.invoke(neu.currentPosition, neu.duration) }
                // 200 ms gives five reports a second. The chain ends after the first tick that
                // finds the player not playing.
                if (neu.isPlaying) takt.postDelayed(this, 200)
            }
        })
    }
}
