/*
 * Pages through the inbox and processes each envelope through the MLS session. Results are
 * recorded in the optional receipt store, and finished envelope ids are acknowledged page by page.
 * Each page is handled in two passes: the first joins new groups from Welcome envelopes, and the
 * second handles everything else, skipping what is already done. When a group raises
 * NachAbgleichErneut, that group is blocked for the rest of the page. After the page, the
 * abgleichen callback runs; if it reports success, fetching restarts from the first page. Failures
 * go to Zustellversuche, which decides when an envelope is given up and acknowledged anyway.
 */
package de.garvadex.core.net

import de.garvadex.core.Hex
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.mls.Empfangen
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Zweck

/**
 * Holt Umschläge aus dem Posteingang ab, verarbeitet sie über die MLS-Sitzung und quittiert sie.
 */
public class Abholung(
    private val eingang: Posteingang,
    private val mls: MlsSitzung,
    private val ablage: Empfangsablage?,
    private val versuche: Zustellversuche,
    private val uhr: () -> Long = System::currentTimeMillis,
) {
    public companion object {
        /** Höchstzahl der Seiten je Abholung. */
        public const val MAX_SEITEN: Int = 50

        /**
         * A page with fewer envelopes than this is treated as the last one.
         */
        public const val SEITENGROESSE: Int = 100

        /** Frist für Fehler, die nicht vom Entschlüsseln kommen, bevor ein Umschlag aufgegeben wird. */
        public const val VORUEBERGEHEND_MS: Long = 24 * 60 * 60 * 1000L
    }

    /**
     * Holt Seite für Seite, bis eine Seite leer oder kürzer als [SEITENGROESSE] ist, höchstens
     * [MAX_SEITEN] Seiten. Je Seite werden zuerst die Welcome-Umschläge neuer Gruppen verarbeitet,
     * danach die übrigen. Liefert die Zahl der verarbeiteten Umschläge.
     */
    public fun abholen(
        welcome: (String) -> Unit,
        atomar: (String) -> Boolean,
        abgleichen: () -> Boolean,
        verlassen: (String) -> Boolean,
        empfangen: (Empfang) -> Unit,
    ): ApiErgebnis<Int> {
        // Gruppen, die bis zum nächsten Abgleich nicht weiter verarbeitet werden.
        val gesperrt = mutableSetOf<String>()
        // Holds the envelope ids seen since the last restart. It lets a follow-up page that
        // repeats envelopes end the loop.
        val gesehen = mutableSetOf<String>()
        var durch = 0
        // Holds the last envelope of the previous full page, which is passed to the inbox; null
        // requests the first page.
        var zeiger: Umschlag? = null
        // Every fetched page uses up the budget, including the first page fetched again after a
        // restart. Once 50 pages are used, the count so far is returned even if more envelopes are
        // waiting.
        repeat(MAX_SEITEN) {
            when (val seite = eingang.seite(zeiger)) {
                is ApiErgebnis.Erfolg -> {
                    val umschlaege = seite.wert
                    if (umschlaege.isEmpty()) return ApiErgebnis.Erfolg(durch)
                    // Eine Folgeseite mit schon gesehenen Umschlägen beendet das Abholen.
                    if (zeiger != null && umschlaege.any { it.id in gesehen }) {
                        return ApiErgebnis.Erfolg(durch)
                    }
                    for (umschlag in umschlaege) gesehen += umschlag.id
                    val quittiert = mutableListOf<String>()
                    var ergaenzt = false
                    try {
                        // Erst den neuen Gruppen beitreten, dann die übrigen Umschläge verarbeiten.
                        for (umschlag in umschlaege.filter { it.art == "Welcome" }) {
                            // Skipped Welcomes are not acknowledged here. In the second pass, left
                            // groups are recorded as "Verlassen", already processed ones are
                            // acknowledged, and others are joined again.
                            if (verlassen(umschlag.gruppe) || kenntGruppe(umschlag.gruppe) ||
                                bereitsVerarbeitet(umschlag.id)
                            ) continue
                            try {
                                imBlock(atomar(umschlag.gruppe)) { treteBei(umschlag, welcome) }
                                erledige(quittiert, umschlag)
                                durch++
                            } catch (offen: NachAbgleichErneut) {
                                // Blocking the group keeps the second pass away from its
                                // envelopes. Setting ergaenzt makes abgleichen run after this
                                // page.
                                gesperrt += umschlag.gruppe
                                ergaenzt = true
                            } catch (abgebrochen: Abgebrochen) {
                                throw abgebrochen
                            } catch (e: Exception) {
                                scheitern(gesperrt, quittiert, umschlag, e, "Welcome unbrauchbar", true)
                            }
                        }
                        // This pass sees every envelope again. Welcomes acknowledged above are
                        // skipped through quittiert, and envelopes of blocked groups are skipped
                        // through gesperrt.
                        for (umschlag in umschlaege) {
                            if (umschlag.gruppe in gesperrt || umschlag.id in quittiert) continue
                            // This case is acknowledged without clearing attempts and without
                            // counting it in durch.
                            if (bereitsVerarbeitet(umschlag.id)) {
                                quittiert += umschlag.id
                                continue
                            }
                            if (verlassen(umschlag.gruppe)) {
                                merke(umschlag.id, "Verlassen")
                                erledige(quittiert, umschlag)
                                continue
                            }
                            // The group is marked deleted and Gruppenloeschung says to acknowledge
                            // the envelope. It is recorded as "Geloescht" and dropped unprocessed.
                            if (wirkung(umschlag) == Gruppenloeschung.Wirkung.Quittieren) {
                                merke(umschlag.id, "Geloescht")
                                erledige(quittiert, umschlag)
                                continue
                            }
                            // hart is false here, so the group is not blocked. The envelope stays
                            // unacknowledged until Zustellversuche gives it up after the 24-hour
                            // grace period.
                            if (umschlag.art != "Welcome" && !kenntGruppe(umschlag.gruppe)) {
                                scheitern(
                                    gesperrt,
                                    quittiert,
                                    umschlag,
                                    GruppeUnbekannt(umschlag.gruppe),
                                    "Ohne Gruppe",
                                    false,
                                )
                                continue
                            }
                            try {
                                // When a store exists, a Commit always runs inside the store's
                                // block, whatever atomar returns for the group.
                                imBlock(
                                    atomar(umschlag.gruppe) || umschlag.art == "Commit",
                                ) {
                                    if (umschlag.art == "Welcome") treteBei(umschlag, welcome)
                                    else verarbeite(umschlag, empfangen)
                                }
                                erledige(quittiert, umschlag)
                                durch++
                            } catch (offen: NachAbgleichErneut) {
                                // Die Gruppe wartet auf einen Abgleich und wird auf dieser Seite
                                // nicht weiter gelesen.
                                gesperrt += umschlag.gruppe
                                ergaenzt = true
                            } catch (abgebrochen: Abgebrochen) {
                                throw abgebrochen
                            } catch (e: Exception) {
                                scheitern(gesperrt, quittiert, umschlag, e, "Unverarbeitbar", true)
                            }
                        }
                    } catch (abgebrochen: Abgebrochen) {
                        // Bis dahin Erledigtes wird noch quittiert.
                        if (quittiert.isNotEmpty()) {
                            eingang.quittiere(quittiert)
                        }
                        return ApiErgebnis.Erfolg(durch)
                    }
                    if (quittiert.isNotEmpty()) {
                        eingang.quittiere(quittiert)
                    }
                    // abgleichen runs only if some group asked for it. If abgleichen returns
                    // false, paging continues as if nothing had been requested.
                    if (ergaenzt && abgleichen()) {
                        // Nach dem Abgleich wieder von vorn abholen.
                        gesperrt.clear()
                        gesehen.clear()
                        zeiger = null
                    } else if (umschlaege.size < Abholung.SEITENGROESSE) {
                        return ApiErgebnis.Erfolg(durch)
                    } else {
                        zeiger = umschlaege.last()
                    }
                }
                is ApiErgebnis.Abgelehnt -> return seite
                is ApiErgebnis.NichtErreichbar -> return seite
            }
        }
        return ApiErgebnis.Erfolg(durch)
    }

    /**
     * Clears the envelope's failed attempts and queues its id for acknowledgement; the caller does
     * the counting.
     */
    private fun erledige(quittiert: MutableList<String>, umschlag: Umschlag) {
        versuche.vergiss(umschlag.id)
        quittiert += umschlag.id
    }

    /**
     * Gibt den Umschlag auf und quittiert ihn, wenn die Versuche erschöpft sind; sonst sperrt
     * [hart] die Gruppe bis zum nächsten Abgleich.
     */
    private fun scheitern(
        gesperrt: MutableSet<String>,
        quittiert: MutableList<String>,
        umschlag: Umschlag,
        fehler: Exception,
        was: String,
        hart: Boolean,
    ) {
        // A given-up envelope is recorded with its reason and acknowledged, so the inbox no longer
        // returns it. Otherwise a hard failure blocks the group, while a soft failure just leaves
        // the envelope for a later fetch.
        if (aufgeben(umschlag, fehler)) {
            merke(umschlag.id, "$was: ${grund(fehler)}")
            erledige(quittiert, umschlag)
        } else if (hart) {
            gesperrt += umschlag.gruppe
        }
    }

    private fun treteBei(umschlag: Umschlag, welcome: (String) -> Unit) {
        // If the deletion rules say to lift the group's deletion mark for this envelope kind, that
        // happens before joining.
        if (Gruppenloeschung.wirkung(umschlag.art, ablage?.geloescht(umschlag.gruppe) ?: false) ==
            Gruppenloeschung.Wirkung.AufhebenUndVerarbeiten
        ) {
            ablage?.hebeLoeschungAuf(umschlag.gruppe)
        }
        val gruppenkennung = try {
            // Any MLS failure is wrapped as Entschluesselung, which makes aufgeben give it no
            // grace period.
            Hex.ausBytes(mls.gruppeBeitreten(umschlag.payload))
        } catch (e: Exception) {
            throw Entschluesselung(e)
        }
        // Receives the hex group id returned by the MLS join, not the group named on the envelope.
        welcome(gruppenkennung)
        merke(umschlag.id, "Welcome")
    }

    private fun verarbeite(umschlag: Umschlag, empfangen: (Empfang) -> Unit) {
        when (
            val ereignis = try {
                mls.verarbeiten(Hex.zuBytes(umschlag.gruppe), umschlag.payload)
            } catch (e: Exception) {
                throw Entschluesselung(e)
            }
        ) {
            is Empfangen.Anwendungsnachricht -> {
                val nutzlast = Nutzlasten.lies(ereignis.inhalt)
                // A missing or unknown zweck falls back to Control.
                val zweck = runCatching { Zweck.valueOf(umschlag.zweck ?: "Control") }
                    .getOrDefault(Zweck.Control)
                when {
                    // Unreadable or disallowed payloads are only recorded and throw nothing, so
                    // the caller still acknowledges and counts them.
                    nutzlast == null -> merke(umschlag.id, "Unlesbar")
                    // Die Nutzlast ist für den angegebenen Zweck nicht zulässig.
                    zweck !in Zweck.zulaessig(nutzlast) -> merke(umschlag.id, "Zweckfremd")
                    else -> {
                        empfangen(
                            Empfang(
                                gruppe = umschlag.gruppe,
                                absenderKennung = ereignis.absenderKennung,
                                zweck = zweck,
                                nutzlast = nutzlast,
                                sequence = umschlag.sequence,
                                standsRevision = umschlag.standsRevision,
                                angenommenAt = umschlag.angenommenAt,
                                itemIndex = umschlag.itemIndex,
                            ),
                        )
                        merke(umschlag.id, "Verarbeitet")
                    }
                }
            }
            else -> merke(umschlag.id, "Gruppenaenderung")
        }
    }

    /** Führt [block] im Block der Ablage aus, wenn es eine Ablage gibt und [transaktion] gilt. */
    private fun <T> imBlock(transaktion: Boolean, block: () -> T): T {
        val ziel = ablage
        // ablage is copied to a local so that it can be smart-cast. Without a store, or when
        // transaktion is false, the block runs directly.
        return if (ziel == null || !transaktion) block() else ziel.imBlock(block)
    }

    /** Ob die MLS-Sitzung die Gruppe kennt; ein Fehler zählt als unbekannt. */
    private fun kenntGruppe(gruppe: String): Boolean =
        runCatching { mls.gruppeBesteht(Hex.zuBytes(gruppe)) }.getOrDefault(false)

    /**
     * Same rule as in treteBei: a group without a store counts as not deleted.
     */
    private fun wirkung(umschlag: Umschlag): Gruppenloeschung.Wirkung =
        Gruppenloeschung.wirkung(umschlag.art, ablage?.geloescht(umschlag.gruppe) ?: false)

    /**
     * Without a store, no envelope is ever already processed, and merke records nothing.
     */
    private fun bereitsVerarbeitet(id: String): Boolean = ablage?.bereitsVerarbeitet(id) ?: false

    private fun merke(id: String, ergebnis: String) {
        ablage?.merkeVerarbeitet(id, ergebnis)
    }

    /**
     * Ob der Umschlag aufgegeben wird. Entschlüsselungsfehler haben keine Frist, andere Fehler
     * warten [VORUEBERGEHEND_MS].
     */
    private fun aufgeben(umschlag: Umschlag, fehler: Exception): Boolean =
        versuche.aufgeben(
            umschlag.id,
            grund(fehler),
            uhr(),
            if (fehler is Entschluesselung) 0L else VORUEBERGEHEND_MS,
        )

    /**
     * For wrapped MLS errors, the cause's message is used, or its class name if there is no
     * message, behind an "Entschluesseln:" prefix.
     */
    private fun grund(fehler: Exception): String =
        if (fehler is Entschluesselung) "Entschluesseln: ${fehler.cause?.message ?: fehler.cause?.javaClass?.simpleName}"
        else fehler.message ?: fehler.javaClass.simpleName

    /**
     * Marks a failure as coming from the MLS session so that aufgeben and grund can tell it apart.
     */
    private class Entschluesselung(ursache: Exception) : Exception(ursache.message, ursache)

    /**
     * Thrown only so the unknown-group case goes through the usual give-up handling.
     */
    private class GruppeUnbekannt(gruppe: String) : Exception("Gruppe $gruppe unbekannt")
}
