package de.garvadex.core.net

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Empfängt Weckrufe und neue Adressen von Firebase Cloud Messaging und gibt sie an das
 * angemeldete [Weckrufziel] weiter. Ist keines angemeldet, übernimmt die Unterklasse.
 */
abstract class WeckrufDienst : FirebaseMessagingService() {

    /** Ein Weckruf ist eingegangen: das angemeldete Ziel wird geweckt, sonst wird ohne App abgeholt. */
    override fun onMessageReceived(nachricht: RemoteMessage) {
        // Failures are logged and swallowed so a throwing target or fetch does not escape the
        // messaging callback.
        try {
            // Read once into a local so a concurrent gibtAb between check and call cannot leave a
            // null target.
            val ziel = Weckruf.ziel()
            if (ziel != null) ziel.geweckt() else holeAbOhneApp()
        } catch (t: Throwable) {
            Log.w(Weckruf.TAG, "Abholen nach einem Weckruf fehlgeschlagen.", t)
        }
    }

    /** FCM meldet eine neue Adresse: sie geht an das angemeldete Ziel, sonst an die Unterklasse. */
    override fun onNewToken(token: String) {
        try {
            // Same single read as in onMessageReceived; without a target the token goes to the
            // subclass.
            val ziel = Weckruf.ziel()
            if (ziel != null) ziel.neueAdresse(token) else merkeAdresseOhneApp(token)
        } catch (t: Throwable) {
            Log.w(Weckruf.TAG, "Neue Weckruf-Adresse konnte nicht hinterlegt werden.", t)
        }
    }

    /**
     * Wird aufgerufen, wenn ein Weckruf eingeht und kein Ziel angemeldet ist.
     */
    protected abstract fun holeAbOhneApp()

    /** Hinterlegt eine neue Weckruf-Adresse, wenn kein Ziel angemeldet ist. */
    protected abstract fun merkeAdresseOhneApp(token: String)
}
