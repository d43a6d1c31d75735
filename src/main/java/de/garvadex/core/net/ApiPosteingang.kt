/*
 * Fetches one inbox page for a device from the API and turns each JSON envelope into an Umschlag.
 * Paging resumes after a given envelope. Rejected and unreachable results are passed on unchanged.
 * Acknowledging posts the envelope ids back to the inbox.
 */
package de.garvadex.core.net

import android.util.Base64
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posteingang eines Geräts über die API.
 *
 * Eine Seite setzt hinter dem übergebenen Umschlag fort.
 */
class ApiPosteingang(
    private val api: ApiClient,
    private val geraet: String,
) : Posteingang {

    override fun seite(nach: Umschlag?): ApiErgebnis<List<Umschlag>> {
        val weg = buildString {
            append("/devices/").append(geraet).append("/inbox")
            // With no previous envelope, the first page is requested. Otherwise the cursor is that
            // envelope's group, sequence and item index.
            if (nach != null) {
                append("?afterGroupId=").append(URLEncoder.encode(nach.gruppe, "UTF-8"))
                append("&afterSequence=").append(nach.sequence)
                append("&afterItemIndex=").append(nach.itemIndex)
            }
        }
        return when (val ergebnis = api.get(weg)) {
            is ApiErgebnis.Erfolg -> {
                // Der Server meldet ein beendetes Kinderkonto in der Antwort mit.
                if (ergebnis.wert.optBoolean("childAccountEnded")) api.meldeKindkontoBeendet()
                // A missing envelopes array gives an empty page rather than an error.
                val arr = ergebnis.wert.optJSONArray("envelopes") ?: JSONArray()
                val liste = (0 until arr.length()).map { umschlag(arr.getJSONObject(it)) }
                ApiErgebnis.Erfolg(liste)
            }
            is ApiErgebnis.Abgelehnt -> ergebnis
            is ApiErgebnis.NichtErreichbar -> ergebnis
        }
    }

    override fun quittiere(ids: List<String>) {
        api.post(
            "/devices/$geraet/inbox/ack",
            JSONObject().put("envelopeIds", JSONArray(ids)),
        )
    }

    /**
     * An empty purpose becomes null, and a missing sequence or itemIndex becomes 0. stateRevision
     * stays null when it is absent or JSON null.
     */
    private fun umschlag(json: JSONObject): Umschlag = Umschlag(
        json.getString("id"),
        json.getString("groupId"),
        json.getString("kind"),
        Base64.decode(json.getString("payload"), Base64.NO_WRAP),
        json.optString("purpose").takeIf { it.isNotEmpty() },
        json.optLong("sequence"),
        json.optInt("itemIndex"),
        zeitpunkt(json.optString("enqueuedAt")),
        if (!json.isNull("stateRevision")) json.getLong("stateRevision") else null,
    )
}
