package de.garvadex.core.net

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Vermittelt Weckrufe über Firebase Cloud Messaging an das aktuell zuständige [Weckrufziel].
 * Ist Firebase nicht eingerichtet, gibt es keine Weckruf-Adresse.
 */
object Weckruf {

    // Das Ziel, das Weckrufe gerade entgegennimmt; null, wenn keines angemeldet ist.
    @Volatile private var ziel: Weckrufziel? = null

    /** Meldet [ziel] als Empfänger der Weckrufe an und ersetzt ein bisheriges. */
    fun uebernimmt(ziel: Weckrufziel) { this.ziel = ziel }

    /** Meldet [ziel] ab, aber nur, wenn es noch das angemeldete Ziel ist. */
    fun gibtAb(ziel: Weckrufziel) { if (this.ziel === ziel) this.ziel = null }

    /** Das angemeldete Ziel, oder null, wenn keines angemeldet ist. */
    fun ziel(): Weckrufziel? = ziel

    /**
     * Ist eine FirebaseApp initialisiert? Ohne sie würde FirebaseMessaging.getInstance() werfen.
     */
    fun eingerichtet(context: Context): Boolean = FirebaseApp.getApps(context.applicationContext).isNotEmpty()

    /**
     * Liefert die Weckruf-Adresse an [antwort], oder null, wenn Firebase nicht eingerichtet ist
     * oder keine Adresse liefert.
     */
    fun adresse(context: Context, antwort: (String?) -> Unit) {
        // Without a FirebaseApp, getInstance would throw, so null is answered at once.
        if (!eingerichtet(context)) { antwort(null); return }
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { antwort(it) }
                .addOnFailureListener { Log.w(TAG, "Keine Weckruf-Adresse von Firebase.", it); antwort(null) }
        } catch (t: Throwable) {
            // Firebase Cloud Messaging ist nicht nutzbar: der Weckruf entfällt.
            Log.w(TAG, "Firebase Cloud Messaging steht nicht bereit.", t)
            // Any Throwable from setting up the request also ends in a null answer, so the caller
            // is still answered.
            antwort(null)
        }
    }

    /**
     * Also used by WeckrufDienst, so all wake-up logging shares one tag.
     */
    const val TAG = "Garvadex.Weckruf"
}
