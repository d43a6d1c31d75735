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
 * Wege (alle unter /api/v1, alle signiert bis auf /apps):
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
 * | GET  /chat-groups                        | → sichtbare Chatgruppen (Mitglied, Gruppen-Guardian, eigenes Kind darin) mit Gruppen-Guardians, Revision, offener Ernennung, Beitrittsanfragen |
 * | GET, DELETE /chat-groups/{g}/join-code[?codeHash=] | → {codeHash, expiresAt, …}; 404 = kein Code |
 * | POST /chat-groups, DELETE /chat-groups/{g} | {groupId, childAccountIds, leave} → Chatgruppe; Ende der Gruppe (Gruppen-Guardian) |
 * | PUT  /chat-groups/{g}/join-code          | {codeHash, creatorPublicKey, ciphertext, nonce, signature, expiresAt} (Gruppen-Guardian) |
 * | POST /chat-groups/{g}/membership         | Umschlag wie /envelopes, dazu add?, remove?, joinRequestId? → wie /envelopes |
 * | POST /chat-groups/{g}/details            | Umschlag mit expectedStateRevision, dazu change, subjectIdentityId?, appointmentId? → wie /envelopes |
 * | GET, POST /chat-groups/{g}/appointments  | → Ernennungen der Gruppe / {appointmentId, appointeeIdentityId} (Gruppen-Guardian) |
 * | POST /appointments/{id}                  | {state: Declined (der Ernannte) \| Withdrawn (Gruppen-Guardian)} |
 * | GET  /join-codes/{hash}, POST …/requests | → Beitrittscode (404 zurückgezogen, 410 abgelaufen) / {operationId, childAccountIds, joinSelf} |
 * | GET  /join-requests/{op}                 | → die eigene Beitrittsanfrage, state Open oder Completed |
 * | POST /children/{id}/pairing-codes, GET, DELETE …/{hash} | {codeHash, expiresAt} / → {redeemed} / beenden; 410 = beendet oder abgelaufen |
 * | POST /pairing-codes/redeem               | {code}, vom Gerät des Kindes nach POST /identities → {childAccountId, supervisionGroupId} |
 * | GET  /children/{id}/missing-devices      | → [{groupId, deviceId, identityId}]: Geräte, die in Gruppen des Kindes fehlen |
 * | POST /children/{id}/guardianship-ending  | {operationId, leaveNest}; 409, wenn leaveNest nicht zu „letzter Guardian“ passt |
 * | POST, GET /guardian-codes                | {codeHash, childAccountIds, expiresAt} / → offene Codes, die eigene Kinder nennen |
 * | GET, DELETE /guardian-codes/{hash}       | → Code mit creatorPublicKey / zurückziehen; 410 mit CodeExpired, CodeRevoked, CodeUsed |
 * | POST /guardian-codes/{hash}/redeem       | {operationId} → {newChildAccountIds, existingChildAccountIds} |
 * | GET, POST /children/{id}/contacts        | → Kontaktzeilen / {children:[{childAccountId, groupId}]}: zwei eigene Kinder verbinden |
 * | POST, GET /children/{id}/contact-codes   | {codeHash, ciphertext, nonce, signature, expiresAt} / → offene Kontaktcodes |
 * | GET, DELETE /contact-codes/{hash}        | → Code mit creatorPublicKey / zurückziehen oder ablehnen |
 * | POST /contact-codes/{hash}/redeem        | {children:[{childAccountId, groupId}]}: eigene Kinder mit dem Kind des Codes verbinden |
 * | POST /contacts/{contactId}/separation    | {operationId}: beide Zeilen des Kontakts werden Separated |
 * | GET  /apps/{app}, GET /apps/{app}/{file} (unsigniert) | → {app, packageName, versionCode, versionName, file, sizeBytes, sha256, downloadUrl}; 404 = kein Build / APK-Bytes |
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

    private class Route(val methode: String, muster: String, val selbstSigniert: Boolean = false, val unsigniert: Boolean = false,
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
            JSONArray(gruppen.values.filter { sichtbar(it, a.kennung) }.map { chatGruppeFuer(it, a.kennung) })
        },
        Route("GET", "/chat-groups/{g}/join-code") { a -> chatGruppe(a).beitrittscode ?: throw Fehler(404, "Kein Beitrittscode.") },
        Route("DELETE", "/chat-groups/{g}/join-code") { a ->
            val g = chatGruppe(a)
            if (g.beitrittscode?.getString("codeHash") != a.query["codeHash"]) throw Fehler(404, "Kein solcher Beitrittscode.")
            g.beitrittscode = null
            JSONObject()
        },
        // Kinder: Regeln, Kopplung, Einladungen, Kontakte
        Route("POST", "/children/{id}/pairing-codes") { a -> codeAnlegen(a, "Pairing", listOf(a.teile[0])) },
        Route("GET", "/children/{id}/pairing-codes/{h}") { a ->
            betreut(a)
            JSONObject().put("redeemed", code(a.teile[1], "Pairing", offen = false).getString("state") == "Redeemed")
        },
        Route("DELETE", "/children/{id}/pairing-codes/{h}") { a -> betreut(a); zurueckziehen(a.teile[1]) },
        Route("POST", "/pairing-codes/redeem") { koppeln(it) },
        Route("GET", "/children/{id}/missing-devices") { fehlendeGeraete(betreut(it)) },
        Route("POST", "/children/{id}/guardianship-ending") { betreuungBeenden(it) },
        Route("POST", "/guardian-codes") { a -> codeAnlegen(a, "Guardian", a.json.getJSONArray("childAccountIds").texte()) },
        Route("GET", "/guardian-codes") { a ->
            offeneCodes("Guardian") { ids -> ids.any { id -> kinder[id]?.betreuungen?.any { it.kennung == a.kennung } == true } }
        },
        Route("GET", "/guardian-codes/{h}") { a -> mitSchluessel(code(a.teile[0], "Guardian")) },
        Route("DELETE", "/guardian-codes/{h}") { a -> zurueckziehen(a.teile[0]) },
        Route("POST", "/guardian-codes/{h}/redeem") { guardiancodeEinloesen(it) },
        Route("GET", "/children/{id}/contacts") { a ->
            betreut(a)
            JSONArray(kontakte.filter { it.getString("childAccountId") == a.teile[0] })
        },
        Route("POST", "/children/{id}/contacts") { a -> verbinde(a, betreut(a)) },
        Route("POST", "/children/{id}/contact-codes") { a -> codeAnlegen(a, "Contact", listOf(a.teile[0])) },
        Route("GET", "/children/{id}/contact-codes") { a -> betreut(a); offeneCodes("Contact") { it == listOf(a.teile[0]) } },
        Route("GET", "/contact-codes/{h}") { a -> mitSchluessel(code(a.teile[0], "Contact")) },
        Route("DELETE", "/contact-codes/{h}") { a -> zurueckziehen(a.teile[0]) },
        Route("POST", "/contact-codes/{h}/redeem") { a ->
            code(a.teile[0], "Contact").let { c -> verbinde(a, kinder.getValue(c.kinderIds()[0]), c) }
        },
        Route("POST", "/contacts/{c}/separation") { trennen(it) },
        // Gruppen und Beitritte
        Route("POST", "/chat-groups") { chatGruppeAnlegen(it) },
        Route("DELETE", "/chat-groups/{g}") { a -> gruppen.remove(verwaltete(a).id); JSONObject() },
        Route("PUT", "/chat-groups/{g}/join-code") { beitrittscodeSetzen(it) },
        Route("POST", "/chat-groups/{g}/membership") { mitgliedschaft(it) },
        Route("POST", "/chat-groups/{g}/details") { gruppenStand(it) },
        Route("GET", "/chat-groups/{g}/appointments") { a ->
            val g = verwaltete(a)
            JSONArray(ernennungen.values.filter { it.getString("groupId") == g.id })
        },
        Route("POST", "/chat-groups/{g}/appointments") { ernennen(it) },
        Route("POST", "/appointments/{id}") { ernennungSchliessen(it) },
        Route("GET", "/join-codes/{hash}") { beitrittscodeFinden(it.teile[0]) },
        Route("POST", "/join-codes/{hash}/requests") { beitrittAnfragen(it) },
        Route("GET", "/join-requests/{op}") { a ->
            beitrittsanfragen[a.teile[0]]?.takeIf { it.getString("identityId") == a.kennung }
                ?: throw Fehler(404, "Keine solche Beitrittsanfrage.")
        },
        // Chats, Feed und Medien
        // Aktualisierungen
        Route("GET", "/apps/{app}", unsigniert = true) { a -> releases[a.teile[0]]?.first ?: throw Fehler(404, "Kein Build.") },
        Route("GET", "/apps/{app}/{file}", unsigniert = true) { a ->
            releases[a.teile[0]]?.takeIf { it.first.getString("file") == a.teile[1] }?.let { Datei(200, it.second) }
                ?: throw Fehler(404, "Keine solche Datei.")
        },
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
        if (g.mitglieder.none { it.id == a.kennung } && a.kennung !in guardiansVon(g)) throw Fehler(403, "Kein Mitglied dieser Gruppe.")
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
                val (kennung, geraet) = if (route.unsigniert) "" to "" else pruefe(ex, rumpf, route.selbstSigniert)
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

    /**
     * Kopplungs-, Guardian- und Kontaktcodes nach ihrem Hash, je mit `art`, `childAccountIds`,
     * `creatorIdentityId`, `createdAt`, `expiresAt` (ms) und `state` (Open, Redeemed, Revoked);
     * den Code selbst bekommt der Dienst nie zu sehen.
     */
    private val codes = mutableMapOf<String, JSONObject>()

    /** Ein Kinderkonto, das die anfragende Kennung betreut. */
    private fun betreut(a: Anfrage, id: String = a.teile[0]): Kind =
        kinder[id]?.takeIf { k -> k.betreuungen.any { it.kennung == a.kennung } } ?: throw Fehler(404, "Unbekanntes Kind.")

    private fun JSONObject.kinderIds() = getJSONArray("childAccountIds").texte()

    /** Legt einen Code an; der Rumpf trägt `codeHash`, `expiresAt` und was die Art sonst braucht. */
    private fun codeAnlegen(a: Anfrage, art: String, kinderIds: List<String>): JSONObject {
        kinderIds.forEach { betreut(a, it) }
        if (kinderIds.isEmpty() || a.json.getString("codeHash") in codes) throw Fehler(400, "Ungültiger Code.")
        a.json.getLong("expiresAt")
        codes[a.json.getString("codeHash")] = JSONObject(String(a.rumpf)).put("art", art).put("childAccountIds", JSONArray(kinderIds))
            .put("creatorIdentityId", a.kennung).put("createdAt", System.currentTimeMillis()).put("state", "Open")
        return JSONObject()
    }

    /** Ein Code der Art; ein zurückgezogener, abgelaufener oder (mit [offen]) eingelöster nennt den Grund. */
    private fun code(hash: String, art: String, offen: Boolean = true): JSONObject {
        val c = codes[hash]?.takeIf { it.getString("art") == art } ?: throw Fehler(404, "Diesen Code gibt es nicht.")
        when {
            c.getString("state") == "Revoked" -> throw Fehler(410, "Der Code wurde zurückgezogen.", "CodeRevoked")
            c.getLong("expiresAt") < System.currentTimeMillis() -> throw Fehler(410, "Der Code ist abgelaufen.", "CodeExpired")
            offen && c.getString("state") != "Open" -> throw Fehler(410, "Der Code wurde schon eingelöst.", "CodeUsed")
        }
        return c
    }

    private fun offeneCodes(art: String, passt: (List<String>) -> Boolean) = JSONArray(codes.values.filter {
        it.getString("art") == art && it.getString("state") == "Open" && it.getLong("expiresAt") >= System.currentTimeMillis() &&
            passt(it.kinderIds())
    })

    /** Wer den Hash kennt, kennt den Code oder betreut sein Kind und darf ihn zurückziehen. */
    private fun zurueckziehen(hash: String): JSONObject {
        codes[hash]?.put("state", "Revoked")
        return JSONObject()
    }

    /** Ein Code mit dem öffentlichen Schlüssel seines Erstellers, zum Prüfen seiner Signatur. */
    private fun mitSchluessel(c: JSONObject) = JSONObject(c.toString())
        .put("creatorPublicKey", Base64.getEncoder().encodeToString(identitaeten.getValue(c.getString("creatorIdentityId")).pk))

    /** Das Gerät des Kindes löst einen Kopplungscode ein; seine Kennung wird ein Profil des Kindes. */
    private fun koppeln(a: Anfrage): JSONObject {
        val c = code(hex(sha256(a.json.getString("code").toByteArray())), "Pairing")
        val k = kinder.getValue(c.kinderIds()[0])
        if (k.betreuungen.any { it.kennung == a.kennung }) throw Fehler(400, "Ein Guardian ist kein Profil.")
        k.profile += Triple(a.kennung, a.geraet, Instant.now())
        c.put("state", "Redeemed")
        return JSONObject().put("childAccountId", k.id).put("supervisionGroupId", k.aufsicht)
    }

    /**
     * Geräte, die in Gruppen des Kindes fehlen: Guardians und Profile in der Aufsichtsgruppe,
     * Guardians in der Feed-Gruppe, Guardians und Profile beider Kinder in einer Kontaktgruppe.
     */
    private fun fehlendeGeraete(k: Kind): JSONArray {
        fun seite(kind: Kind?) = kind?.let { it.betreuungen.map { b -> b.kennung } + it.profile.map { p -> p.first } }.orEmpty()
        val ziele = listOf(k.aufsicht to seite(k), k.feed to k.betreuungen.map { it.kennung }) +
            kontakte.filter { it.getString("childAccountId") == k.id && it.getString("state") == "Connected" }
                .map { it.getString("groupId") to seite(k) + seite(kinder[it.getString("peerChildAccountId")]) }
        return JSONArray(ziele.flatMap { (g, kennungen) ->
            geraete.values.filter { it.identitaet in kennungen && it.id !in gruppen.getValue(g).geraete }
                .map { JSONObject().put("groupId", g).put("deviceId", it.id).put("identityId", it.identitaet) }
        })
    }

    /** Beendet die Betreuung; als letzter Guardian nur mit `leaveNest`, dann verlässt das Kind das Nest. */
    private fun betreuungBeenden(a: Anfrage): JSONObject {
        val k = betreut(a)
        val letzter = k.betreuungen.all { it.kennung == a.kennung }
        if (a.json.getBoolean("leaveNest") != letzter)
            throw Fehler(409, if (letzter) "Das Kind hat keinen weiteren Guardian." else "Das Kind hat weitere Guardians.")
        k.betreuungen.removeAll { it.kennung == a.kennung }
        // The leaving identity's devices get nothing more from the child's groups.
        val weg = geraete.values.filter { it.identitaet == a.kennung }.map { it.id }.toSet()
        listOf(k.aufsicht, k.feed).forEach { gruppen.getValue(it).geraete -= weg }
        return JSONObject()
    }

    /** Löst einen Guardiancode ein; derselbe Vorgang bekommt beim Wiederholen die erste Antwort. */
    private fun guardiancodeEinloesen(a: Anfrage): JSONObject {
        val op = a.json.getString("operationId")
        codes[a.teile[0]]?.takeIf { it.optString("operationId") == op && it.optString("redeemedBy") == a.kennung }
            ?.let { return it.getJSONObject("result") }
        val c = code(a.teile[0], "Guardian")
        val (bestehend, neu) = c.kinderIds().mapNotNull { kinder[it] }.partition { k -> k.betreuungen.any { it.kennung == a.kennung } }
        neu.forEach { it.betreuungen += Betreuung(neueId(), a.kennung, neueId()) }
        val ergebnis = JSONObject().put("newChildAccountIds", JSONArray(neu.map { it.id }))
            .put("existingChildAccountIds", JSONArray(bestehend.map { it.id }))
        c.put("state", "Redeemed").put("operationId", op).put("redeemedBy", a.kennung).put("result", ergebnis)
        return ergebnis
    }

    /**
     * Verbindet [kind] mit jedem eigenen Kind aus `children` ([{childAccountId, groupId}]) in der
     * Gruppe, die der Anfragende angelegt hat; je Kind eine Kontaktzeile wie `/profiles/me/contacts`.
     */
    private fun verbinde(a: Anfrage, kind: Kind, code: JSONObject? = null): JSONObject {
        val liste = a.json.getJSONArray("children")
        val paare = (0 until liste.length()).map { liste.getJSONObject(it) }
            .map { betreut(a, it.getString("childAccountId")) to it.getString("groupId") }
        if (paare.isEmpty() || paare.any { (p, g) -> p == kind || !g.matches(KENNZEICHEN) || g in gruppen })
            throw Fehler(400, "Ungültige Verbindung.")
        code?.put("state", "Redeemed")
        val jetzt = Instant.now()
        for ((peer, g) in paare) {
            gruppen[g] = Gruppe(g, "Contact", a.kennung, jetzt).also { nimmAuf(it, a.geraet, jetzt) }
            val (id, chat) = neueId() to neueId()
            for ((eins, zwei) in listOf(kind to peer, peer to kind)) kontakte += JSONObject().put("childAccountId", eins.id)
                .put("contactId", id).put("peerChildAccountId", zwei.id).put("chatId", chat).put("groupId", g)
                .put("state", "Connected").put("createdAt", jetzt.toString()).put("separatedAt", JSONObject.NULL)
                .put("peerProfileIdentityIds", JSONArray(zwei.profile.map { it.first })).put("separationKind", JSONObject.NULL)
        }
        return JSONObject()
    }

    /** Trennt einen Kontakt eines Kindes des Anfragenden; beide Zeilen bleiben lesbar stehen. */
    private fun trennen(a: Anfrage): JSONObject {
        val zeilen = kontakte.filter { it.getString("contactId") == a.teile[0] }
        if (zeilen.none { z -> kinder[z.getString("childAccountId")]?.betreuungen?.any { it.kennung == a.kennung } == true })
            throw Fehler(404, "Unbekannter Kontakt.")
        zeilen.forEach { it.put("state", "Separated").put("separatedAt", Instant.now().toString()).put("separationKind", "Separated") }
        return JSONObject()
    }

    // --- Gruppen und Beitritte ---

    /** Je Chatgruppe ihre Gruppen-Guardians (Kennungen, in Reihenfolge). */
    private val gruppenGuardians = mutableMapOf<String, MutableList<String>>()
    /** Ernennungen je Kennzeichen, wie `GET /chat-groups/{g}/appointments` sie liefert, dazu `groupId`. */
    private val ernennungen = mutableMapOf<String, JSONObject>()
    /** Beitrittsanfragen je Vorgang: {operationId, groupId, identityId, childAccountIds, joinSelf, identities, state}. */
    private val beitrittsanfragen = mutableMapOf<String, JSONObject>()

    private fun guardiansVon(g: Gruppe) = gruppenGuardians.getOrPut(g.id) { mutableListOf() }

    private fun betreut(kennung: String, kindId: String) = kinder[kindId]?.betreuungen?.any { it.kennung == kennung } == true

    /** Die Chatgruppe, die der Anfragende als Gruppen-Guardian verwaltet. */
    private fun verwaltete(a: Anfrage): Gruppe = chatGruppe(a).also {
        if (a.kennung !in guardiansVon(it)) throw Fehler(403, "Das darf nur ein Gruppen-Guardian.")
    }

    /** Sichtbar ist eine Chatgruppe ihren Mitgliedern, ihren Gruppen-Guardians und den Guardians ihrer Kinder. */
    private fun sichtbar(g: Gruppe, kennung: String) = g.art == CHAT && (kennung in guardiansVon(g) ||
        g.mitglieder.any { it.id == kennung || it.art == "Child" && betreut(kennung, it.id) })

    private fun chatGruppeFuer(g: Gruppe, kennung: String): JSONObject = chatGruppeJson(g)
        .put("isOwnMember", g.mitglieder.any { it.id == kennung })
        .put("detailsRevision", g.stateRevision)
        .put("groupGuardians", JSONArray(guardiansVon(g)))
        .put("openAppointment", ernennungen.values.firstOrNull {
            it.getString("groupId") == g.id && it.getString("appointeeIdentityId") == kennung && it.getString("state") == "Open"
        } ?: JSONObject.NULL)
        .put("joinRequests", JSONArray(if (kennung !in guardiansVon(g)) emptyList() else
            beitrittsanfragen.values.filter { it.getString("groupId") == g.id && it.getString("state") == "Open" }))

    private fun chatGruppeAnlegen(a: Anfrage): JSONObject {
        val b = a.json
        val id = b.getString("groupId")
        val kinderIds = b.optJSONArray("childAccountIds").texte()
        // The same request again (a lost answer) gets the same group.
        gruppen[id]?.let { g -> if (g.art == CHAT && g.ersteller == a.kennung) return chatGruppeFuer(g, a.kennung) }
        if (id in gruppen || !id.matches(KENNZEICHEN)) throw Fehler(409, "Diese Gruppe gibt es schon.")
        if (kinderIds.any { !betreut(a.kennung, it) }) throw Fehler(403, "Für dieses Kind bist du nicht zuständig.")
        val jetzt = Instant.now()
        val g = Gruppe(id, CHAT, a.kennung, jetzt).apply { geraete += a.geraet; stateRevision = 1 }
        if (!b.optBoolean("leave")) g.mitglieder += Mitglied("Guardian", a.kennung, jetzt)
        kinderIds.forEach { g.mitglieder += Mitglied("Child", it, jetzt) }
        gruppen[id] = g
        guardiansVon(g) += a.kennung
        return chatGruppeFuer(g, a.kennung)
    }

    /** Behält die Geräte der Mitglieder, der Gruppen-Guardians und der Profile aufgenommener Kinder. */
    private fun geraeteAbgleichen(g: Gruppe) {
        val kennungen = guardiansVon(g) + g.mitglieder.flatMap { m ->
            if (m.art == "Child") kinder[m.id]?.profile?.map { it.first }.orEmpty() else listOf(m.id)
        }
        g.geraete.retainAll { geraete[it]?.identitaet in kennungen }
    }

    private fun beitrittscodeSetzen(a: Anfrage): JSONObject {
        val g = verwaltete(a)
        val b = a.json
        listOf("creatorPublicKey", "ciphertext", "nonce", "signature").forEach { b64(b.getString(it)) }
        b.getLong("expiresAt")
        g.beitrittscode = JSONObject(b, arrayOf("codeHash", "creatorPublicKey", "ciphertext", "nonce", "signature", "expiresAt"))
            .put("groupId", g.id).put("creatorIdentityId", a.kennung).put("createdAt", Instant.now().toString())
        return g.beitrittscode!!
    }

    private fun beitrittscodeFinden(hash: String): JSONObject {
        val code = gruppen.values.firstNotNullOfOrNull { g -> g.beitrittscode?.takeIf { it.getString("codeHash") == hash } }
            ?: throw Fehler(404, "Dieser Beitrittscode gilt nicht mehr.", "CodeRevoked")
        if (code.getLong("expiresAt") < System.currentTimeMillis()) throw Fehler(410, "Dieser Beitrittscode ist abgelaufen.", "CodeExpired")
        return code
    }

    private fun beitrittAnfragen(a: Anfrage): JSONObject {
        val code = beitrittscodeFinden(a.teile[0])
        val b = a.json
        val op = b.getString("operationId")
        beitrittsanfragen[op]?.let { if (it.getString("identityId") == a.kennung) return it else throw Fehler(409, "Vorgang vergeben.") }
        val kinderIds = b.optJSONArray("childAccountIds").texte()
        if (kinderIds.any { !betreut(a.kennung, it) }) throw Fehler(403, "Für dieses Kind bist du nicht zuständig.")
        // The devices to admit: the joining guardian's own and the profiles of the children.
        val kennungen = kinderIds.flatMap { k -> kinder.getValue(k).profile.map { it.first } } +
            listOfNotNull(a.kennung.takeIf { b.optBoolean("joinSelf") })
        return JSONObject().put("operationId", op).put("groupId", code.getString("groupId")).put("identityId", a.kennung)
            .put("childAccountIds", JSONArray(kinderIds)).put("joinSelf", b.optBoolean("joinSelf"))
            .put("identities", JSONArray(kennungen)).put("state", "Open").also { beitrittsanfragen[op] = it }
    }

    /** Eine Änderung der Mitglieder samt ihrem Umschlag: beides oder keines. */
    private fun mitgliedschaft(a: Anfrage): JSONObject {
        val g = chatGruppe(a)
        val b = a.json
        val guardian = a.kennung in guardiansVon(g)
        val anfrage = b.optString("joinRequestId").ifEmpty { null }?.let { op ->
            beitrittsanfragen[op]?.takeIf { it.getString("groupId") == g.id } ?: throw Fehler(404, "Keine solche Beitrittsanfrage.")
        }
        val neu = anfrage?.let { r -> r.getJSONArray("childAccountIds").texte().map { "Child" to it } +
            listOfNotNull(("Guardian" to r.getString("identityId")).takeIf { r.getBoolean("joinSelf") }) }
            ?: (0 until (b.optJSONArray("add")?.length() ?: 0)).map { i ->
                b.getJSONArray("add").getJSONObject(i).let { it.getString("memberKind") to it.getString("memberId") } }
        val weg = b.optJSONObject("remove")?.let { it.getString("memberKind") to it.getString("memberId") }
        // Everything is checked before the envelope goes in.
        val darf = (anfrage == null || guardian) && (anfrage != null || neu.all { (art, id) ->
            if (art == "Child") betreut(a.kennung, id) else id == a.kennung && guardian }) &&
            (weg == null || guardian || weg.second == a.kennung || weg.first == "Child" && betreut(a.kennung, weg.second))
        if (!darf) throw Fehler(403, "Diese Änderung der Mitglieder ist dir nicht erlaubt.")
        val antwort = einreichen(a)
        val jetzt = Instant.now()
        neu.forEach { (art, id) -> if (g.mitglieder.none { it.id == id }) g.mitglieder += Mitglied(art, id, jetzt) }
        anfrage?.put("state", "Completed")
        weg?.let { (_, id) -> g.mitglieder.removeAll { it.id == id } }
        geraeteAbgleichen(g)
        return antwort
    }

    /** Eine Änderung am Stand der Gruppe samt ihrem Umschlag; der Umschlag trägt die erwartete Revision. */
    private fun gruppenStand(a: Anfrage): JSONObject {
        val g = chatGruppe(a)
        val b = a.json
        val guardians = guardiansVon(g)
        val subjekt = b.optString("subjectIdentityId")
        val ernennung = ernennungen[b.optString("appointmentId")]
        val aenderung = b.getString("change")
        val darf = when (aenderung) {
            "GuardianAdded" -> ernennung?.getString("groupId") == g.id && ernennung.getString("state") == "Open" &&
                ernennung.getString("appointeeIdentityId") == a.kennung
            "GuardianResigned" -> a.kennung in guardians && guardians.size > 1
            "GuardianDeposed" -> a.kennung in guardians && subjekt in guardians && subjekt != a.kennung
            else -> a.kennung in guardians
        }
        if (!darf || !b.has("expectedStateRevision")) throw Fehler(403, "Diese Änderung der Gruppe ist dir nicht erlaubt.")
        val antwort = einreichen(a)
        when (aenderung) {
            "GuardianAdded" -> {
                if (a.kennung !in guardians) guardians += a.kennung
                ernennung!!.put("state", "Accepted").put("closedAt", Instant.now().toString()).put("closedByIdentityId", a.kennung)
            }
            "GuardianResigned" -> guardians -= a.kennung
            "GuardianDeposed" -> guardians -= subjekt
        }
        geraeteAbgleichen(g)
        return antwort
    }

    private fun ernennen(a: Anfrage): JSONObject {
        val g = verwaltete(a)
        val b = a.json
        ernennungen[b.getString("appointmentId")]?.let { return it }
        val wer = b.getString("appointeeIdentityId")
        if (g.mitglieder.none { it.art == "Guardian" && it.id == wer } || wer in guardiansVon(g))
            throw Fehler(409, "Ernennen lässt sich nur ein Guardian der Gruppe, der noch nicht Gruppen-Guardian ist.")
        return JSONObject().put("appointmentId", b.getString("appointmentId")).put("groupId", g.id)
            .put("appointeeIdentityId", wer).put("appointedByIdentityId", a.kennung)
            .put("createdAt", Instant.now().toString()).put("state", "Open").also { ernennungen[it.getString("appointmentId")] = it }
    }

    /** Ablehnen (der Ernannte) oder Zurückziehen (ein Gruppen-Guardian) einer offenen Ernennung. */
    private fun ernennungSchliessen(a: Anfrage): JSONObject {
        val e = ernennungen[a.teile[0]] ?: throw Fehler(404, "Keine solche Ernennung.")
        val zustand = a.json.getString("state")
        val darf = when (zustand) {
            "Declined" -> e.getString("appointeeIdentityId") == a.kennung
            "Withdrawn" -> gruppen[e.getString("groupId")]?.let { a.kennung in guardiansVon(it) } == true
            else -> false
        }
        if (!darf) throw Fehler(403, "Das ist dir bei dieser Ernennung nicht erlaubt.")
        if (e.getString("state") != "Open") throw Fehler(409, "Die Ernennung ist nicht mehr offen.")
        return e.put("state", zustand).put("closedAt", Instant.now().toString()).put("closedByIdentityId", a.kennung)
    }

    // --- Chats, Feed und Medien ---

    // --- Aktualisierungen ---

    /** Veröffentlichte Builds je App: Release-Angaben und APK-Bytes. */
    private val releases = mutableMapOf<String, Pair<JSONObject, ByteArray>>()

    /**
     * Veröffentlicht [apk] als aktuellen Build von [app] (Testseite, kein HTTP-Weg); [sha256] ist die
     * angekündigte Prüfsumme, sonst die der Bytes.
     */
    @Synchronized
    fun veroeffentliche(app: String, versionCode: Int, versionName: String, apk: ByteArray, sha256: String = hex(sha256(apk))) {
        val datei = "$app-$versionCode.apk"
        releases[app] = JSONObject().put("app", app).put("packageName", "de.garvadex.$app").put("versionCode", versionCode)
            .put("versionName", versionName).put("file", datei).put("sizeBytes", apk.size).put("sha256", sha256)
            .put("downloadUrl", "$basisUrl/api/v1/apps/$app/$datei") to apk
    }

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
