package de.garvadex.core

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.work.Worker
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/**
 * Das Gerät eines Kindes in Tests, gespielt von einem zweiten Kern mit eigenem Postfach und eigener
 * MLS-Sitzung: [guardian] koppelt es wie die App, sein Profil steht beim Dienst und in den Gruppen des Kindes.
 */
internal class Kindgeraet(app: Context, basisUrl: String, guardian: GuardKern, private val kind: Child, ordner: String = "kind") : AutoCloseable {
    val kern: GuardKern = GuardKern.oeffne(ZweitesGeraet(app, File(app.filesDir, ordner)), basisUrl, Worker::class.java)

    init {
        kern.kennungAnlegen("Gerät von ${kind.name}")
        // Paired as the app pairs: the guardian's code, redeemed by the device, so the service knows the profile.
        val code = (guardian.kopplungscodeErzeugen(kind.id) as Handlung.Erledigt).wert.code
        assertTrue(kern.api.post("/pairing-codes/redeem", JSONObject().put("code", code)) is ApiErgebnis.Erfolg)
        assertEquals(Handlung.Erledigt(true), guardian.kopplungPruefen(kind.id, code))
        hole()
    }

    /** Holt ab, was am Server für das Gerät liegt, und liefert die Nutzlasten. */
    fun hole(): List<Nutzlast> = mutableListOf<Nutzlast>().also { l -> kern.sitzung!!.postfach.abholen { l += it.nutzlast } }

    /** Sendet in die Aufsichtsgruppe des Kindes. */
    fun sende(n: Nutzlast, medien: List<String> = emptyList()) =
        assertTrue(kern.sitzung!!.postfach.sende(kind.supervisionGroupId, n, medien = medien) is ApiErgebnis.Erfolg)

    /** Verschlüsselt die Datei auf dem Gerät und lädt sie hoch. */
    fun hochgeladen(datei: File, mime: String = "image/jpeg", ms: Int? = null): MediaRef = kern.speicher.nimmAuf(datei, mime, ms, 4, 3, null).let { ref ->
        val r = kern.api.ladeHoch(kern.speicher.datei(ref), ref.ciphertextSha256) as ApiErgebnis.Erfolg
        ref.copy(mediaId = r.wert.getString("mediaId"))
    }

    override fun close() = kern.close()
}

/** Ein zweites Gerät im selben Prozess: eigene Datenbank, eigene Dateien, eigene Einstellungen. */
class ZweitesGeraet(basis: Context, private val ordner: File = File(basis.filesDir, "zweites")) : ContextWrapper(basis) {
    override fun getApplicationContext(): Context = this
    override fun getDatabasePath(name: String): File = File(ordner, name)
    override fun getFilesDir(): File = File(ordner, "files")
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("zweites-$name", mode)
}
