package de.garvadex.core.medien

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.FileNotFoundException
import java.security.NoSuchAlgorithmException

/**
 * Hintergrundjob für die Übertragung von Mediendateien. Ist ein [Medienziel]
 * angemeldet, überträgt dieses; sonst läuft [uebertrageOhneApp] unter der
 * Sperre von [OhneApp]. Bei Misserfolg oder Fehler wird der Job wiederholt.
 */
abstract class MedienDienst(context: Context, parameter: WorkerParameters) :
    Worker(context, parameter) {

    /**
     * Übernimmt ausstehende Medienaufträge ohne laufende App.
     */
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    protected abstract fun uebertrageOhneApp(): Boolean

    override fun doWork(): Result {
        return try {
            val ziel = Medienarbeit.ziel()
            // A registered target takes precedence and runs without the OhneApp lock.
            val erledigt = if (ziel != null) ziel.uebertrage() else {
                // The lock prevents an app-less pass from overlapping with any other holder of
                // OhneApp.sperre in this process.
                synchronized(OhneApp.sperre) { uebertrageOhneApp() }
            }
            if (erledigt) Result.success() else Result.retry()
        } catch (fehler: Exception) {
            Log.w(Medienarbeit.TAG, "Mediendateien: Durchgang fehlgeschlagen.", fehler)
            Result.retry()
        }
    }
}
