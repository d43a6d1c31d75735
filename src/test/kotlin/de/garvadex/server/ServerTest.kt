package de.garvadex.server

import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Der Server-Stand-in weist ungültig signierte und veraltete Anfragen ab. */
class ServerTest {
    private val server = Server.starte()
    private val paar = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val pk = paar.public.encoded.takeLast(32).toByteArray()
    private val kennung = hex(sha(pk)).take(32)
    private val geraet = "d".repeat(32)

    @After fun stop() = server.stop()

    @Test fun signaturUndEpocheWerdenGeprueft() {
        val anmeldung = JSONObject().put("publicKey", Base64.getEncoder().encodeToString(pk)).put("deviceId", geraet)
        // Signed by a foreign key: refused.
        val fremd = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        assertEquals(401, sende("POST", "/identities", anmeldung, fremd).first)
        assertEquals(200, sende("POST", "/identities", anmeldung).first)
        val ids = List(4) { i -> "${i + 1}".repeat(32) }
        val kind = JSONObject().put("childAccountId", ids[0]).put("supervisionGroupId", ids[1])
            .put("guardianFeedGroupId", ids[2]).put("chatId", ids[3])
        assertEquals(200, sende("POST", "/children", kind).first)
        val umschlag = JSONObject().put("epoch", 1).put("purpose", "Control").put("items", JSONArray().put(
            JSONObject().put("kind", "Application").put("payload", "AA==")))
        assertEquals(409, sende("POST", "/groups/${ids[1]}/envelopes", umschlag).first)
        val (status, antwort) = sende("POST", "/groups/${ids[1]}/envelopes", umschlag.put("epoch", 0))
        assertEquals(200, status)
        assertEquals(1, antwort.getInt("sequence"))
        assertEquals(1, sende("GET", "/children", null).second.getJSONArray("items").length())
    }

    private fun sende(methode: String, pfad: String, rumpf: JSONObject?, schluessel: PrivateKey = paar.private): Pair<Int, JSONObject> {
        val leib = rumpf?.toString()?.toByteArray() ?: ByteArray(0)
        val zeit = Instant.now().toString()
        val signatur = Signature.getInstance("Ed25519").run {
            initSign(schluessel); update("$methode\n/api/v1$pfad\n$zeit\n${hex(sha(leib))}".toByteArray()); sign()
        }
        val v = URL(server.basisUrl + "/api/v1" + pfad).openConnection() as HttpURLConnection
        v.requestMethod = methode
        mapOf("X-Garvadex-Identity" to kennung, "X-Garvadex-Device" to geraet, "X-Garvadex-Timestamp" to zeit,
            "X-Garvadex-Signature" to Base64.getEncoder().encodeToString(signatur)).forEach(v::setRequestProperty)
        if (rumpf != null) { v.doOutput = true; v.outputStream.use { it.write(leib) } }
        val text = (if (v.responseCode >= 400) v.errorStream else v.inputStream).bufferedReader().readText()
        return v.responseCode to (if (text.startsWith("[")) JSONObject().put("items", JSONArray(text)) else JSONObject(text))
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
