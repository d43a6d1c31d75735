package de.garvadex.core.net

import android.util.Base64
import de.garvadex.core.Hex
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.DatenbankVersuchsablage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Zweck
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Zugang eines Geräts zum Postfach des Dienstes: reicht verschlüsselte Umschläge ein, holt
 * eingegangene ab, klärt und bestätigt Einreichungen, meldet die Weckruf-Adresse an und hält
 * den KeyPackage-Vorrat gefüllt.
 */
class Postfach(
    private val api: ApiClient,
    private val mls: MlsSitzung,
    private val geraet: String,
    private val db: Datenbank? = null,
) {
    // Zustellversuche werden in der Datenbank abgelegt, sofern eine vorhanden ist.
    private val versuche = Zustellversuche(db?.let { DatenbankVersuchsablage(it) })

    /**
     * Reicht einen oder mehrere bereits verschlüsselte Umschläge als einen Beitrag ein
     * (`POST /groups/{gruppe}/envelopes`, Feld `items`). [zweck] deklariert die Sorte des
     * Beitrags. [mitglieder] und [aufnahmeId] werden als `addMemberDeviceIds` bzw.
     * `admissionId` mitgeschickt. [submissionId] wird als `submissionId` gesetzt;
     * [erwarteteStandsRevision] geht als `expectedStateRevision` mit. [medien] und
     * [medienHalten] werden als `mediaIds` bzw. `retainMediaIds` übergeben. Leere Listen und
     * null-Werte bleiben weg.
     */
    fun einreichen(
        gruppe: String,
        epoche: Long,
        chiffrate: List<Einreichung>,
        mitglieder: List<String> = emptyList(),
        aufnahmeId: String? = null,
        zweck: Zweck = Zweck.Control,
        submissionId: String? = null,
        erwarteteStandsRevision: Long? = null,
        medien: List<String> = emptyList(),
        medienHalten: List<String> = emptyList(),
    ): ApiErgebnis<Annahme> {
        // Each Einreichung becomes one item in order; recipientDeviceId is left out when null.
        val items = JSONArray()
        chiffrate.forEach { einreichung ->
            items.put(JSONObject().apply {
                put("kind", einreichung.kind)
                // NO_WRAP keeps the Base64 text free of line breaks; the DEFAULT flag would insert
                // newlines into the JSON string.
                put("payload", Base64.encodeToString(einreichung.payload, Base64.NO_WRAP))
                einreichung.recipientDeviceId?.let { put("recipientDeviceId", it) }
            })
        }
        val koerper = JSONObject().apply {
            put("epoch", epoche)
            // The enum constant's name is the wire value, so renaming a Zweck constant changes
            // what the service receives.
            put("purpose", zweck.name)
            submissionId?.let { put("submissionId", it) }
            erwarteteStandsRevision?.let { put("expectedStateRevision", it) }
            if (medien.isNotEmpty()) put("mediaIds", JSONArray(medien))
            if (medienHalten.isNotEmpty()) put("retainMediaIds", JSONArray(medienHalten))
            put("items", items)
            if (mitglieder.isNotEmpty()) put("addMemberDeviceIds", JSONArray(mitglieder))
            aufnahmeId?.let { put("admissionId", it) }
        }
        // Missing response fields become 0: sequence and stateRevision through optInt/optLong,
        // acceptedAt through zeitpunkt.
        return when (val r = api.post("/groups/$gruppe/envelopes", koerper)) {
            is ApiErgebnis.Erfolg -> ApiErgebnis.Erfolg(
                Annahme(
                    r.wert.optInt("sequence"),
                    r.wert.optLong("stateRevision"),
                    zeitpunkt(r.wert.optString("acceptedAt")),
                )
            )
            is ApiErgebnis.Abgelehnt -> r
            is ApiErgebnis.NichtErreichbar -> r
        }
    }

    /**
     * Verschlüsselt eine Nutzlast für die Gruppe und reicht sie in der lokalen Epoche mit der
     * Sorte [zweck] ein (Default: die Sorte, die zur Nutzlast gehört). [submissionId],
     * [erwarteteStandsRevision], [medien] und [medienHalten]: siehe [einreichen].
     */
    fun sende(
        gruppe: String,
        nutzlast: Nutzlast,
        submissionId: String? = null,
        erwarteteStandsRevision: Long? = null,
        zweck: Zweck = Zweck.fuer(nutzlast),
        medien: List<String> = emptyList(),
        medienHalten: List<String> = emptyList(),
    ): ApiErgebnis<Annahme> {
        // A disallowed purpose throws IllegalArgumentException here, before encrypting, instead of
        // returning Abgelehnt.
        require(zweck in Zweck.zulaessig(nutzlast)) { "Diese Nutzlast reist nicht mit $zweck." }
        val chiffre = try {
            mls.verschluesseln(Hex.zuBytes(gruppe), Nutzlasten.kodiere(nutzlast))
        } catch (e: Exception) {
            // Status 0 is no HTTP status; it marks a local encryption failure, kept apart from a
            // refusal by the service.
            return ApiErgebnis.Abgelehnt(0, "Verschlüsseln fehlgeschlagen: ${e.message}")
        }
        // The epoch is read after encrypting; if the MLS session cannot supply it, 0 is sent.
        return einreichen(gruppe, epoche(gruppe), listOf(Einreichung("Application", chiffre)), zweck = zweck,
            submissionId = submissionId, erwarteteStandsRevision = erwarteteStandsRevision,
            medien = medien, medienHalten = medienHalten)
    }

    /** Lokale Epoche der Gruppe; 0, wenn die MLS-Sitzung sie nicht liefern kann. */
    fun epoche(gruppe: String): Long =
        runCatching { mls.epoche(Hex.zuBytes(gruppe)).toLong() }.getOrDefault(0L)

    /** Besteht die Gruppe lokal? Scheitert die MLS-Sitzung, gilt die Gruppe als nicht bekannt. */
    fun kenntGruppe(gruppe: String): Boolean =
        runCatching { mls.gruppeBesteht(Hex.zuBytes(gruppe)) }.getOrDefault(false)

    /**
     * Klärt eine Einreichung: `GET /submissions/{submissionId}` liefert deren Annahme, ein 404
     * wird zu Erfolg(null) (keine Annahme vorhanden). Andere Ablehnungen und Netzfehler werden
     * unverändert zurückgegeben.
     */
    fun einreichungGeklaert(submissionId: String): ApiErgebnis<Annahme?> {
        return when (val ergebnis = api.get("/submissions/$submissionId")) {
            is ApiErgebnis.Erfolg -> {
                val b = ergebnis.wert
                // The state revision is always 0 here; this lookup does not read stateRevision
                // from the response.
                ApiErgebnis.Erfolg(Annahme(b.optInt("sequence"), 0, zeitpunkt(b.optString("acceptedAt"))))
            }
            is ApiErgebnis.Abgelehnt -> if (ergebnis.status == 404) ApiErgebnis.Erfolg(null) else ergebnis
            is ApiErgebnis.NichtErreichbar -> ergebnis
        }
    }

    /** Bestätigt eine Einreichung: `POST /submissions/{submissionId}/ack`; das Ergebnis wird nicht ausgewertet. */
    fun einreichungBestaetigen(submissionId: String) {
        // Rejection or network failure of the acknowledgement is dropped silently.
        api.post("/submissions/$submissionId/ack", null)
    }

    /**
     * Holt die eingegangenen Umschläge dieses Geräts ab und reicht sie über die Rückrufe
     * weiter ([welcome], [atomar], [abgleichen], [verlassen], [empfangen]). Liefert das
     * Ergebnis der Abholung.
     */
    fun abholen(
        welcome: (String) -> Unit = {},
        atomar: (String) -> Boolean = { true },
        abgleichen: () -> Boolean = { false },
        verlassen: (String) -> Boolean = { false },
        empfangen: (Empfang) -> Unit,
    ): ApiErgebnis<Int> = Abholung(
        ApiPosteingang(api, geraet), mls, db?.let { DatenbankEmpfangsablage(it) }, versuche,
    ).abholen(welcome, atomar, abgleichen, verlassen, empfangen)

    /** Meldet die Weckruf-Adresse am eigenen Geräteeintrag an: `PUT
     * /devices/{deviceId}/push-token` mit `pushToken`; null wird als JSON-null gesendet. */
    fun setzeWeckrufAdresse(token: String?) {
        // JSONObject.NULL is required: put with a plain null would remove the key instead of
        // sending null.
        api.put("/devices/$geraet/push-token", JSONObject().put("pushToken", token ?: JSONObject.NULL))
    }

    /** Füllt den KeyPackage-Vorrat auf, wenn der Dienst weniger als [mindestens] übrige meldet. */
    fun fuelleKeyPackagesBeiBedarf(mindestens: Int = MIN_VORRAT, anzahl: Int = 10) {
        val vorrat = api.get("/devices/$geraet/key-packages")
        // -1 stands for a failed request or a missing field and never triggers a refill. With
        // mindestens 5, remaining 0 to 4 refills, 5 and above does not.
        val ubrig = (vorrat as? ApiErgebnis.Erfolg)?.wert?.optInt("remaining", -1) ?: -1
        if (ubrig in 0 until mindestens) fuelleKeyPackages(anzahl)
    }

    /**
     * Creates and uploads anzahl packages without asking for the current supply; the upload result
     * is not checked.
     */
    fun fuelleKeyPackages(anzahl: Int = 10) {
        // Scheitert die MLS-Sitzung, soll der Aufrufer nicht scheitern: ohne KeyPackages
        // ist der Vorrat eben nicht erneuert, kein Fehler.
        val pakete = runCatching { mls.keypackagesErzeugen(anzahl.toUInt()) }.getOrNull() ?: return
        api.post(
            "/devices/$geraet/key-packages",
            JSONObject().put("keyPackages",
                JSONArray(pakete.map { Base64.encodeToString(it, Base64.NO_WRAP) })),
        )
    }

    companion object {
        // Unter diesem Vorrat wird nachgefüllt.
        const val MIN_VORRAT = 5
    }
}

/**
 * Null, blank or unparseable text gives 0, the value for an unknown time.
 */
internal fun zeitpunkt(iso: String?): Long =
    iso?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
