package de.garvadex.core.medien

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Übergang zwischen App und Hintergrundjob: ein mit der App laufendes
 * [Medienziel] wird bevorzugt genutzt, andernfalls übernimmt der Job selbst.
 */
object Medienarbeit {
    const val TAG = "Garvadex.Medien"
    private const val NAME = "garvadex-medien"

    /**
     * Volatile so that the worker thread sees a target registered from the app's thread.
     */
    @Volatile private var ziel: Medienziel? = null

    fun uebernimmt(ziel: Medienziel) { this.ziel = ziel }
    /**
     * The target is cleared only when the caller is the registered instance. A late call from an
     * older target cannot remove a newer one.
     */
    fun gibtAb(ziel: Medienziel) { if (this.ziel === ziel) this.ziel = null }

    /** Das lebende Medienziel (auch aus der Job-Implementierung erreichbar). */
    fun ziel(): Medienziel? = ziel

    /**
     * Plant [arbeit] als eindeutigen Auftrag mit Netzbedingung und
     * exponentiellem Backoff; Fehler werden nur protokolliert.
     */
    fun planen(context: Context, arbeit: Class<out ListenableWorker>) {
        // A scheduling failure is only logged, so callers never see an exception.
        runCatching {
            val anfrage = OneTimeWorkRequest.Builder(arbeit)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, anfrage)
        }.onFailure { Log.w(TAG, "Hintergrundarbeit fuer Mediendateien liess sich nicht planen.", it) }
    }
}
