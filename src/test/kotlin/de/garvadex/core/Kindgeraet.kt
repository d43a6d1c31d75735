package de.garvadex.core

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Base64
import androidx.work.Worker
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.protokoll.Nutzlast
import java.io.File
import org.junit.Assert.assertTrue

/**
 * Das Gerät eines Kindes in Tests, gespielt von einem zweiten Kern mit eigenem Postfach und eigener
 * MLS-Sitzung: [guardian] nimmt es in die Aufsichtsgruppe auf und trägt es als Profil des Kindes ein.
 */
internal class Kindgeraet(app: Context, basisUrl: String, guardian: GuardKern, private val kind: Child) : AutoCloseable {
    val kern: GuardKern = GuardKern.oeffne(ZweitesGeraet(app, File(app.filesDir, "kind")), basisUrl, Worker::class.java)

    init {
        kern.kennungAnlegen("Gerät von ${kind.name}")
        val geraet = kern.self().deviceId
        val s = guardian.sitzung!!
        val kp = (guardian.api.post("/identities/${kern.self().identityId}/key-packages/claim", null) as ApiErgebnis.Erfolg)
            .wert.getJSONArray("items").getJSONObject(0)
        val aufnahme = s.mls.mitgliedAufnehmen(Hex.zuBytes(kind.supervisionGroupId),
            Base64.decode(kp.getString("keyPackage"), Base64.NO_WRAP))
        s.postfach.einreichen(kind.supervisionGroupId, aufnahme.epoche.toLong() - 1,
            listOf(Einreichung("Commit", aufnahme.commit), Einreichung("Welcome", aufnahme.welcome, geraet)),
            mitglieder = listOf(geraet))
        // Pairing is not what these tests are about: the device is entered as the child's profile directly.
        guardian.ablage.setzeKind(kind.copy(profiles = listOf(ChildProfileRef(kern.self().identityId, geraet, 1L))))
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
