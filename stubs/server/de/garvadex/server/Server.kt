package de.garvadex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN für den garvadex-Dienst, nicht der Dienst selbst: ein HTTP-Server auf 127.0.0.1 für
 * Tests und den lokalen Start. Er hält echten Zustand im Speicher (Kennungen mit öffentlichem
 * Schlüssel, Geräte mit Weckruf-Adresse, KeyPackage-Vorrat und Posteingang, Gruppen mit
 * Mitgliedsgeräten, Epoche, Sequenz und Standsrevision, Einsendungen, Medien, Kinderkonten mit
 * Betreuungen, Beitrittscodes, Kontakte) und prüft jede Anfrage wie der Dienst: Kennung, Gerät,
 * Zeitstempel (±5 min) und die Ed25519-Signatur über
 * `METHODE\n/api/v1/pfad?query\nZEITSTEMPEL\nhex(sha256(rumpf))`.
 *
 * Nicht enthalten: Speicherung über den Prozess hinaus, TLS, Zustellung von Weckrufen (Adressen
 * werden nur gemerkt), Kontingente, Betreiberseite. Nutzlasten und KeyPackages bleiben opak.
 *
 * Wege (alle unter /api/v1, alle signiert):
 * | Methode und Weg                          | Rumpf → Antwort |
 * |------------------------------------------|-----------------|
 * | POST /identities                         | {publicKey, deviceId}, vom neuen Schlüssel signiert → {identityId, deviceId} |
 * | POST /identities/{id}/key-packages/claim | → {items:[{deviceId, keyPackage}]}, je Gerät eines |
 * | POST /groups/{g}/envelopes               | {epoch, purpose, submissionId?, expectedStateRevision?, mediaIds?, retainMediaIds?, items, addMemberDeviceIds?} → {sequence, stateRevision, acceptedAt}; 409 bei alter Epoche/Revision |
 * | GET  /submissions/{id}, POST …/ack       | → {sequence, stateRevision, acceptedAt}; 404 = nicht angenommen |
 * | GET  /devices/{d}/inbox[?after…], POST …/inbox/ack | → {envelopes:[…]} (100 je Seite) / {envelopeIds} |
 * | PUT  /devices/{d}/push-token             | {pushToken} |
 * | GET, POST /devices/{d}/key-packages      | → {remaining} / {keyPackages:[b64]} |
 * | POST /media, GET /media/{id}, POST /media/{id}/ack | Rohbytes mit X-Garvadex-Content-Sha256 → {mediaId}; Range → 206 |
 * | GET  /profiles/me/contacts               | → Kontakte des Kinderkontos, dessen Profil anfragt |
 * | POST /children, GET /children            | {childAccountId, supervisionGroupId, guardianFeedGroupId, chatId} → Kinderkonto; Liste der betreuten Kinder |
 * | GET  /chat-groups                        | → Chatgruppen, in denen die Kennung Mitglied ist |
 * | GET, DELETE /chat-groups/{g}/join-code[?codeHash=] | → {codeHash, expiresAt, …}; 404 = kein Code |
 *
 * Eine Einsendung ist in der Epoche der Gruppe gemacht; ein Commit darin hebt die Epoche um eins.
 * Application und Commit gehen an alle Mitgliedsgeräte außer dem Absender, ein Welcome nur an
 * sein `recipientDeviceId`; `addMemberDeviceIds` nimmt Geräte danach in die Gruppe auf.
 */
class Server private constructor() {
    private lateinit var http: HttpServer

    /** Die Basisadresse, etwa `http://127.0.0.1:41234`. */
    lateinit var basisUrl: String
        private set

    private class Identitaet(val id: String, val pk: ByteArray)
    private class Geraet(val id: String, val identitaet: String) {
        var pushToken: String? = null
        val keyPackages = ArrayDeque<String>()
        val eingang = mutableListOf<JSONObject>()
        val quittiert = mutableSetOf<String>()
    }
    private class Mitglied(val art: String, val id: String, val seit: Instant)
    private class Gruppe(val id: String, val art: String, val ersteller: String, val seit: Instant) {
        val geraete = mutableSetOf<String>()
        val mitglieder = mutableListOf<Mitglied>()
        var epoch = 0L
        var sequence = 0L
        var stateRevision = 0L
        var beitrittscode: JSONObject? = null
    }
    private class Einsendung(val kennung: String, val antwort: JSONObject)
    private class Medium(val daten: ByteArray, val von: String) {
        val zugriff = mutableSetOf<String>()
        val wartend = mutableSetOf<String>()
    }
    private class Betreuung(val id: String, val kennung: String, val chatId: String)
    private class Kind(val id: String, val aufsicht: String, val feed: String, val seit: Instant) {
        val betreuungen = mutableListOf<Betreuung>()
        /** Gekoppelte Profile: (Profilkennung, Gerät, gekoppelt). */
        val profile = mutableListOf<Triple<String, String, Instant>>()
    }

    private val identitaeten = mutableMapOf<String, Identitaet>()
    private val geraete = mutableMapOf<String, Geraet>()
    private val gruppen = mutableMapOf<String, Gruppe>()
    private val einsendungen = mutableMapOf<String, Einsendung>()
    private val medien = mutableMapOf<String, Medium>()
    private val kinder = mutableMapOf<String, Kind>()
    /** Kontakte zwischen Kinderkonten, je Kind eine Zeile wie `/profiles/me/contacts` sie liefert, dazu `childAccountId`. */
    private val kontakte = mutableListOf<JSONObject>()

    private class Fehler(val status: Int, meldung: String, val code: String? = null) : Exception(meldung)

    /** Eine geprüfte Anfrage: Kennung und Gerät sind durch die Signatur belegt. */
    private class Anfrage(
        val kennung: String, val geraet: String, val teile: List<String>,
        val query: Map<String, String>, val rumpf: ByteArray, val ex: HttpExchange,
    ) {
        val json: JSONObject by lazy { if (rumpf.isEmpty()) JSONObject() else JSONObject(String(rumpf)) }
    }

    /** Eine Antwort mit Rohbytes statt JSON. */
    private class Datei(val status: Int, val daten: ByteArray)

    private class Route(val methode: String, muster: String, val selbstSigniert: Boolean = false,
                        val ausfuehren: (Anfrage) -> Any) {
        val regex = Regex(muster.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    // The one route table; later routes go here.
    private val routen = listOf(
        Route("POST", "/identities", selbstSigniert = true) { identitaetAnlegen(it) },
        Route("POST", "/identities/{id}/key-packages/claim") { keyPackagesAbholen(it) },
        Route("POST", "/groups/{g}/envelopes") { einreichen(it) },
        Route("GET", "/submissions/{id}") { a ->
            einsendungen[a.teile[0]]?.takeIf { it.kennung == a.kennung }?.antwort
                ?: throw Fehler(404, "Keine solche Einsendung.")
        },
        Route("POST", "/submissions/{id}/ack") { a ->
            if (einsendungen[a.teile[0]]?.kennung == a.kennung) einsendungen.remove(a.teile[0])
            JSONObject()
        },
        Route("GET", "/devices/{d}/inbox") { eingang(it) },
        Route("POST", "/devices/{d}/inbox/ack") { a ->
            eigenesGeraet(a).quittiert += a.json.getJSONArray("envelopeIds").texte()
            JSONObject()
        },
        Route("PUT", "/devices/{d}/push-token") { a ->
            eigenesGeraet(a).pushToken = a.json.optString("pushToken").takeUnless { a.json.isNull("pushToken") }
            JSONObject()
        },
        Route("GET", "/devices/{d}/key-packages") { JSONObject().put("remaining", eigenesGeraet(it).keyPackages.size) },
        Route("POST", "/devices/{d}/key-packages") { a ->
            eigenesGeraet(a).keyPackages += a.json.getJSONArray("keyPackages").texte().onEach { b64(it) }
            JSONObject()
        },
        Route("POST", "/media") { hochladen(it) },
        Route("GET", "/media/{id}") { herunterladen(it) },
        Route("POST", "/media/{id}/ack") { a ->
            medien[a.teile[0]]?.let { m ->
                m.wartend -= a.geraet
                if (m.wartend.isEmpty() && m.zugriff.isNotEmpty()) medien.remove(a.teile[0])
            }
            JSONObject()
        },
        Route("GET", "/profiles/me/contacts") { a ->
            val kind = kinder.values.firstOrNull { k -> k.profile.any { it.first == a.kennung } }
            JSONArray(kontakte.filter { kind != null && it.getString("childAccountId") == kind.id })
        },
        Route("POST", "/children") { kindAnlegen(it) },
        Route("GET", "/children") { a ->
            JSONArray(kinder.values.filter { k -> k.betreuungen.any { it.kennung == a.kennung } }.map { kindJson(it) })
        },
        Route("GET", "/chat-groups") { a ->
            JSONArray(gruppen.values.filter { g -> g.art == CHAT && g.mitglieder.any { it.id == a.kennung } }
                .map { chatGruppeJson(it) })
        },
        Route("GET", "/chat-groups/{g}/join-code") { a -> chatGruppe(a).beitrittscode ?: throw Fehler(404, "Kein Beitrittscode.") },
        Route("DELETE", "/chat-groups/{g}/join-code") { a ->
            val g = chatGruppe(a)
            if (g.beitrittscode?.getString("codeHash") != a.query["codeHash"]) throw Fehler(404, "Kein solcher Beitrittscode.")
            g.beitrittscode = null
            JSONObject()
        },
        // Kinder: Regeln, Kopplung, Einladungen, Kontakte
        // Gruppen und Beitritte
        // Chats, Feed und Medien
    )

    // --- Kennungen und Geräte ---

    private fun identitaetAnlegen(a: Anfrage): JSONObject {
        val pk = b64(a.json.getString("publicKey"))
        if (a.json.getString("deviceId") != a.geraet) throw Fehler(400, "Gerät passt nicht zur Anfrage.")
        if (geraete[a.geraet]?.identitaet.let { it != null && it != a.kennung }) throw Fehler(409, "Gerätekennung vergeben.")
        identitaeten.getOrPut(a.kennung) { Identitaet(a.kennung, pk) }
        geraete.getOrPut(a.geraet) { Geraet(a.geraet, a.kennung) }
        return JSONObject().put("identityId", a.kennung).put("deviceId", a.geraet)
    }

    private fun keyPackagesAbholen(a: Anfrage): JSONObject {
        if (a.teile[0] !in identitaeten) throw Fehler(404, "Unbekannte Kennung.")
        val liste = geraete.values.filter { it.identitaet == a.teile[0] && it.keyPackages.isNotEmpty() }
            .map { JSONObject().put("deviceId", it.id).put("keyPackage", it.keyPackages.removeFirst()) }
        return JSONObject().put("items", JSONArray(liste))
    }

    private fun eigenesGeraet(a: Anfrage): Geraet =
        if (a.teile[0] == a.geraet) geraete.getValue(a.geraet) else throw Fehler(403, "Fremdes Gerät.")

    // --- Umschläge ---

    private fun einreichen(a: Anfrage): JSONObject {
        val gruppe = gruppen[a.teile[0]] ?: throw Fehler(404, "Unbekannte Gruppe.")
        if (a.geraet !in gruppe.geraete) throw Fehler(403, "Kein Mitglied dieser Gruppe.")
        val b = a.json
        val einsendung = b.optString("submissionId").ifEmpty { null }
        // A repeated submission id gets the first answer and enqueues nothing again.
        einsendung?.let { einsendungen[it] }?.let { return it.antwort }
        if (b.getLong("epoch") != gruppe.epoch) throw Fehler(409, "Die Epoche ist veraltet.", "StaleEpoch")
        val erwartet = if (b.has("expectedStateRevision")) b.getLong("expectedStateRevision") else null
        if (erwartet != null && erwartet != gruppe.stateRevision)
            throw Fehler(409, "Der Stand ist veraltet.", "StaleStateRevision")
        val neu = b.optJSONArray("addMemberDeviceIds").texte()
        val medienIds = b.optJSONArray("mediaIds").texte() + b.optJSONArray("retainMediaIds").texte()
        val items = (0 until b.getJSONArray("items").length()).map { b.getJSONArray("items").getJSONObject(it) }
        // Everything is checked before any state changes, so a refused submission leaves no trace.
        if (neu.any { it !in geraete }) throw Fehler(400, "Unbekanntes Gerät.")
        if (medienIds.any { it !in medien }) throw Fehler(400, "Unbekanntes Medium.")
        for (item in items) {
            if (item.getString("kind") !in setOf("Application", "Commit", "Welcome")) throw Fehler(400, "Unbekannte Art.")
            if (item.getString("kind") == "Welcome" &&
                item.optString("recipientDeviceId").let { it !in gruppe.geraete && it !in neu })
                throw Fehler(400, "Welcome ohne Empfänger in der Gruppe.")
            b64(item.getString("payload"))
        }
        val empfaenger = gruppe.geraete - a.geraet
        val jetzt = Instant.now()
        gruppe.sequence++
        if (erwartet != null) gruppe.stateRevision++
        items.forEachIndexed { i, item ->
            val ziele = if (item.getString("kind") == "Welcome") listOf(item.getString("recipientDeviceId")) else empfaenger
            for (ziel in ziele) geraete.getValue(ziel).eingang += JSONObject()
                .put("id", neueId()).put("groupId", gruppe.id).put("kind", item.getString("kind"))
                .put("payload", item.getString("payload")).put("purpose", b.optString("purpose"))
                .put("sequence", gruppe.sequence).put("itemIndex", i).put("enqueuedAt", jetzt.toString())
                .put("stateRevision", if (gruppe.art == AUFSICHT) gruppe.stateRevision else JSONObject.NULL)
        }
        if (items.any { it.getString("kind") == "Commit" }) gruppe.epoch++
        neu.forEach { nimmAuf(gruppe, it, jetzt) }
        medienIds.forEach { medien.getValue(it).apply { zugriff += empfaenger; wartend += empfaenger } }
        val antwort = JSONObject().put("sequence", gruppe.sequence).put("stateRevision", gruppe.stateRevision)
            .put("acceptedAt", jetzt.toString())
        einsendung?.let { einsendungen[it] = Einsendung(a.kennung, antwort) }
        return antwort
    }

    /** Nimmt ein Gerät in die Gruppe auf, seine Kennung als Mitglied (ein Kinderprofil als sein Kind). */
    private fun nimmAuf(gruppe: Gruppe, geraet: String, seit: Instant) {
        gruppe.geraete += geraet
        val kennung = geraete.getValue(geraet).identitaet
        val kind = kinder.values.firstOrNull { k -> k.profile.any { it.first == kennung } }
        val mitglied = if (kind != null) Mitglied("Child", kind.id, seit) else Mitglied("Guardian", kennung, seit)
        if (gruppe.mitglieder.none { it.id == mitglied.id }) gruppe.mitglieder += mitglied
    }

    private fun eingang(a: Anfrage): JSONObject {
        val g = eigenesGeraet(a)
        val q = a.query
        // The cursor envelope may already be acknowledged, so it is looked up among all entries.
        val ab = q["afterGroupId"]?.let { gid ->
            g.eingang.indexOfFirst {
                it.getString("groupId") == gid && it.getLong("sequence").toString() == q["afterSequence"] &&
                    it.getInt("itemIndex").toString() == q["afterItemIndex"]
            }
        } ?: -1
        val seite = g.eingang.drop(ab + 1).filter { it.getString("id") !in g.quittiert }.take(SEITE)
        return JSONObject().put("envelopes", JSONArray(seite))
    }

    // --- Medien ---

    private fun hochladen(a: Anfrage): JSONObject {
        if (a.ex.requestHeaders.getFirst("X-Garvadex-Content-Sha256") == null) throw Fehler(400, "Prüfsumme fehlt.")
        if (a.rumpf.size > MEDIUM_MAX) throw Fehler(413, "Die Datei ist zu groß.")
        val id = neueId()
        medien[id] = Medium(a.rumpf, a.geraet)
        return JSONObject().put("mediaId", id)
    }

    private fun herunterladen(a: Anfrage): Datei {
        val m = medien[a.teile[0]]?.takeIf { a.geraet == it.von || a.geraet in it.zugriff }
            ?: throw Fehler(404, "Unbekanntes Medium.")
        val ab = a.ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            ?: return Datei(200, m.daten)
        if (ab >= m.daten.size) throw Fehler(416, "Bereich nicht erfüllbar.")
        a.ex.responseHeaders.add("Content-Range", "bytes $ab-${m.daten.size - 1}/${m.daten.size}")
        return Datei(206, m.daten.copyOfRange(ab, m.daten.size))
    }

    // --- Kinder und Gruppen ---

    private fun kindAnlegen(a: Anfrage): JSONObject {
        val b = a.json
        val id = b.getString("childAccountId")
        val ids = listOf(id, b.getString("supervisionGroupId"), b.getString("guardianFeedGroupId"), b.getString("chatId"))
        if (ids.any { !it.matches(KENNZEICHEN) }) throw Fehler(400, "Ungültige Kennzeichen.")
        kinder[id]?.let { k ->
            // The same request again (a lost answer) gets the same account; anything else conflicts.
            if (k.aufsicht == ids[1] && k.betreuungen.any { it.kennung == a.kennung && it.chatId == ids[3] })
                return kindJson(k)
            throw Fehler(409, "Das Kinderkonto gibt es schon.")
        }
        if (ids.drop(1).any { it in gruppen }) throw Fehler(409, "Die Gruppe gibt es schon.")
        val jetzt = Instant.now()
        val kind = Kind(id, ids[1], ids[2], jetzt)
        kind.betreuungen += Betreuung(neueId(), a.kennung, ids[3])
        for ((gid, art) in listOf(ids[1] to AUFSICHT, ids[2] to FEED)) {
            gruppen[gid] = Gruppe(gid, art, a.kennung, jetzt).also { nimmAuf(it, a.geraet, jetzt) }
        }
        kinder[id] = kind
        return kindJson(kind)
    }

    private fun kindJson(k: Kind) = JSONObject().put("childAccountId", k.id).put("supervisionGroupId", k.aufsicht)
        .put("guardianFeedGroupId", k.feed).put("stateRevision", gruppen.getValue(k.aufsicht).stateRevision)
        .put("createdAt", k.seit.toString())
        .put("guardians", JSONArray(k.betreuungen.map {
            JSONObject().put("identityId", it.kennung).put("chatId", it.chatId).put("guardianshipId", it.id)
        }))
        .put("profiles", JSONArray(k.profile.map { (kennung, geraet, seit) ->
            JSONObject().put("identityId", kennung).put("deviceId", geraet).put("pairedAt", seit.toString())
        }))

    private fun chatGruppe(a: Anfrage): Gruppe {
        val g = gruppen[a.teile[0]]?.takeIf { it.art == CHAT } ?: throw Fehler(404, "Unbekannte Gruppe.")
        if (g.mitglieder.none { it.id == a.kennung }) throw Fehler(403, "Kein Mitglied dieser Gruppe.")
        return g
    }

    private fun chatGruppeJson(g: Gruppe) = JSONObject().put("id", g.id).put("status", "Open")
        .put("members", JSONArray(g.mitglieder.map {
            JSONObject().put("memberKind", it.art).put("memberId", it.id).put("joinedAt", it.seit.toString())
        }))
        .put("isOwnMember", true).put("creatorIdentityId", g.ersteller).put("createdAt", g.seit.toString())

    // --- Transport und Signatur ---

    private fun bearbeite(ex: HttpExchange) {
        val antwort: Any = try {
            val rumpf = ex.requestBody.readAllBytes()
            val pfad = ex.requestURI.rawPath.removePrefix("/api/v1")
            val (route, treffer) = routen.firstNotNullOfOrNull { r ->
                r.regex.matchEntire(pfad)?.takeIf { r.methode == ex.requestMethod }?.let { r to it }
            } ?: throw Fehler(404, "Unbekannter Weg.")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            synchronized(this) {
                val (kennung, geraet) = pruefe(ex, rumpf, route.selbstSigniert)
                route.ausfuehren(Anfrage(kennung, geraet, treffer.groupValues.drop(1), query, rumpf, ex))
            }
        } catch (f: Fehler) {
            Datei(f.status, JSONObject().put("detail", f.message).put("code", f.code ?: JSONObject.NULL).toString().toByteArray())
        } catch (e: Exception) {
            Datei(400, JSONObject().put("detail", "Unlesbare Anfrage: ${e.message}").toString().toByteArray())
        }
        val (status, daten) = when (antwort) {
            is Datei -> antwort.status to antwort.daten
            else -> 200 to antwort.toString().toByteArray()
        }
        val typ = if (antwort is Datei && status < 300) "application/octet-stream" else "application/json"
        ex.responseHeaders.add("Content-Type", typ)
        ex.sendResponseHeaders(status, if (daten.isEmpty()) -1 else daten.size.toLong())
        ex.responseBody.use { it.write(daten) }
    }

    /** Prüft Zeitstempel und Signatur; liefert Kennung und Gerät der Anfrage. */
    private fun pruefe(ex: HttpExchange, rumpf: ByteArray, selbstSigniert: Boolean): Pair<String, String> {
        val h = ex.requestHeaders
        val kennung = h.getFirst("X-Garvadex-Identity") ?: throw Fehler(401, "Kennung fehlt.")
        val geraet = h.getFirst("X-Garvadex-Device") ?: throw Fehler(401, "Gerät fehlt.")
        val zeit = h.getFirst("X-Garvadex-Timestamp") ?: throw Fehler(401, "Zeitstempel fehlt.")
        if (abs(Instant.parse(zeit).toEpochMilli() - System.currentTimeMillis()) > FRIST_MS)
            throw Fehler(401, "Der Zeitstempel liegt außerhalb der Frist.")
        // For uploads the client signs the announced file hash, which must match the bytes.
        val hash = sha256(rumpf)
        h.getFirst("X-Garvadex-Content-Sha256")?.let {
            if (!b64(it).contentEquals(hash)) throw Fehler(400, "Die Prüfsumme passt nicht zur Datei.")
        }
        val pk = if (selbstSigniert) b64(JSONObject(String(rumpf)).getString("publicKey")).also {
            if (hex(sha256(it)).take(32) != kennung) throw Fehler(400, "Die Kennung passt nicht zum Schlüssel.")
        } else identitaeten[kennung]?.pk ?: throw Fehler(401, "Unbekannte Kennung.")
        val weg = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val kanonisch = "${ex.requestMethod}\n$weg\n$zeit\n${hex(hash)}".toByteArray()
        val signatur = b64(h.getFirst("X-Garvadex-Signature") ?: "")
        val echt = runCatching {
            val schluessel = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509 + pk))
            Signature.getInstance("Ed25519").run { initVerify(schluessel); update(kanonisch); verify(signatur) }
        }.getOrDefault(false)
        if (!echt) throw Fehler(401, "Die Signatur ist ungültig.")
        if (!selbstSigniert && geraete[geraet]?.identitaet != kennung) throw Fehler(401, "Unbekanntes Gerät.")
        return kennung to geraet
    }

    // --- Kinder: Regeln, Kopplung, Einladungen, Kontakte ---

    // --- Gruppen und Beitritte ---

    // --- Chats, Feed und Medien ---

    /** Hält den Server an. */
    fun stop() = http.stop(0)

    companion object {
        private const val SEITE = 100
        private const val FRIST_MS = 5 * 60 * 1000L
        private const val MEDIUM_MAX = 64 * 1024 * 1024
        private const val AUFSICHT = "Supervision"
        private const val FEED = "Feed"
        private const val CHAT = "Chat"
        private val KENNZEICHEN = Regex("[0-9a-f]{32}")
        private val ED25519_X509 = hexBytes("302a300506032b6570032100")

        /** Startet einen Server auf einem freien Port von 127.0.0.1. */
        @JvmStatic
        fun starte(): Server = Server().apply {
            http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/api/v1/") { bearbeite(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "garvadex-server").apply { isDaemon = true } }
            http.start()
            basisUrl = "http://127.0.0.1:${http.address.port}"
        }

        private fun neueId(): String = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        private fun b64(s: String): ByteArray = Base64.getDecoder().decode(s)
        private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
        private fun hexBytes(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        private fun JSONArray?.texte(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    }
}
