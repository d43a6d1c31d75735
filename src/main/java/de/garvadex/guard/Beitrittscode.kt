/*
 * Builds the Android screens for group join codes: a section on the group page that shows, shares
 * or revokes the current code, a screen to create one, a screen to redeem one and a view that
 * follows the resulting join. Core calls such as beitrittscodeStand, beitrittscode and
 * beitrittscodePruefen run inside imHintergrund, and their results go back to the views through
 * imVordergrund. Each result is one of three Handlung cases: Erledigt shows the content, while
 * Abgelehnt and KeineVerbindung show an error or a no-connection message. Redeeming runs from
 * pruefe to beitrittsangebotAnsicht, which hands the chosen children to
 * beitrittsangebotAnsichtBeitreten. The join is then followed in beitrittStandAnsicht, which polls
 * every three seconds, and open joins appear as cards from beitritteListe.
 */
package de.garvadex.guard

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.OffenerBeitrittscode
import de.garvadex.core.protokoll.Beitrittscodes

import java.text.DateFormat
import java.util.Date

/**
 * Beitrittscodes (join codes): creating, sharing and revoking the code
 * of a group, redeeming a code and following the resulting join.
 */

private fun zeit(millis: Long): String =
    DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
    ).format(Date(millis))

// ── Group page: join code section ──────────────────────────────────────

/**
 * "Beitrittscode" section on the group page. Loads the current code in
 * the background and shows its validity, QR code, sharing and revoking.
 * [nachUmbenennen] and [nachEntfernen] add the matching notice.
 */
fun MainActivity.beitrittscodeAbschnitt(
    gruppe: ChatGroup,
    nachEntfernen: Boolean = false,
    nachUmbenennen: Boolean = false,
): android.view.View {
    // The section is returned at once with a loading placeholder in liste, and the background load
    // replaces that placeholder later.
    val k = spalte()
    val inhalt = karte(14).also { it.addView(kartentitel(getString(R.string.beitrittscode_abschnitt), 15f)) }
    val liste = spalte().also { it.addView(untertitel(getString(R.string.feed_laedt))) }
    inhalt.addView(liste, mitOben(4))
    k.addView(inhalt)

    // The current code is loaded off the main thread, so the caller gets the section before the
    // load finishes.
    imHintergrund {
        val stand = de.garvadex.core.beitrittscodeStand(kern, gruppe.id)
        imVordergrund {
            // If the user has already left the page, the section is detached and the result is
            // dropped, so no layout that is no longer shown gets filled.
            if (!k.isAttachedToWindow) return@imVordergrund
            when (stand) {
                is de.garvadex.core.Handlung.Erledigt -> fuelle(
                    liste, gruppe, stand.wert, nachEntfernen, nachUmbenennen,
                )
                is de.garvadex.core.Handlung.Abgelehnt -> {
                    // Clears the loading placeholder before the error text is added.
                    liste.removeAllViews()
                    liste.addView(fehlertext(stand.meldung))
                }
                is de.garvadex.core.Handlung.KeineVerbindung -> {
                    liste.removeAllViews()
                    liste.addView(fehlertext(getString(R.string.keine_verbindung)))
                }
            }
        }
    }
    return k
}

/**
 * Rebuilds liste from the loaded code: a null code gives only a create button, and otherwise it
 * adds a notice, the code itself if its text is known, and the new/revoke buttons.
 */
private fun MainActivity.fuelle(
    liste: LinearLayout,
    gruppe: ChatGroup,
    offener: OffenerBeitrittscode?,
    nachEntfernen: Boolean,
    nachUmbenennen: Boolean,
) {
    liste.removeAllViews()
    // No open code exists for the group, so the create screen is the only action offered.
    if (offener == null) {
        liste.addView(untertitel(getString(R.string.beitrittscode_keiner)))
        liste.addView(
            breit(knopf(getString(R.string.beitrittscode_erzeugen), Art.UMRISS) {
                zeige(beitrittscodeErzeugenAnsicht(gruppe.id), Tab.Chats)
            }),
            mitOben(10),
        )
        return
    }
    // Hinweise nach Umbenennen der Gruppe bzw. Entfernen einer Person.
    when {
        // If both flags are set, nachUmbenennen wins because it is checked first. Each notice card
        // carries its own button (new or revoke), and the button row further down leaves out that
        // same button, so it never appears twice.
        nachUmbenennen -> liste.addView(
            hinweiskarte(
                getString(R.string.beitrittscode_nach_umbenennen, zeit(offener.expiresAt)),
                null,
                breit(knopf(getString(R.string.beitrittscode_neu), Art.UMRISS) {
                    zeige(beitrittscodeErzeugenAnsicht(gruppe.id), Tab.Chats)
                }),
            ),
            mitOben(4),
        )
        nachEntfernen -> liste.addView(
            hinweiskarte(
                getString(R.string.beitrittscode_nach_entfernen, zeit(offener.expiresAt)),
                null,
                breit(knopf(getString(R.string.beitrittscode_zurueckziehen), Art.WARNUNG_UMRISS) {
                    zurueckziehen(gruppe, offener)
                }),
            ),
            mitOben(4),
        )
        else -> liste.addView(untertitel(getString(R.string.beitrittscode_gilt, zeit(offener.expiresAt))))
    }
    // A null code means an open code exists but its text is not available here, so no QR code or
    // share button is shown; the new and revoke buttons below still apply.
    val code = offener.code
    if (code != null) {
        liste.addView(
            codeKarte(
                qrCodeBild(Beitrittscodes.qrInhalt(code), 180),
                Beitrittscodes.anzeige(code),
                getString(R.string.beitrittscode_qr_hinweis),
            ).also {
                // The code card sits inside the section's own card, so its background is removed
                // and only top padding is kept.
                it.background = null
                it.setPadding(0, dp(8), 0, 0)
            },
        )
        // The accompanying text is shown only when the code has one.
        offener.accompanyingText?.let { liste.addView(hinweiskarte(it), mitOben(10)) }
        liste.addView(
            breit(knopf(getString(R.string.beitrittscode_teilen)) {
                // Opens the system share chooser with plain text built by teiltext; an unnamed
                // group is passed as an empty name.
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                Beitrittscodes.teiltext(code, gruppe.name ?: "", offener.accompanyingText),
                            )
                        },
                        getString(R.string.beitrittscode_teilen),
                    ),
                )
            }),
            mitOben(12),
        )
    } else {
        liste.addView(untertitel(getString(R.string.beitrittscode_gilt_fremd)), mitOben(4))
    }
    // knopfSpalte receives null for a button the notice card already offers. For example, with
    // nachEntfernen = true only the new button is shown here, because the revoke button sits in
    // the notice.
    liste.addView(
        knopfSpalte(
            if (nachUmbenennen) null
            else knopf(getString(R.string.beitrittscode_neu), Art.UMRISS) {
                zeige(beitrittscodeErzeugenAnsicht(gruppe.id), Tab.Chats)
            },
            if (nachEntfernen) null
            else knopf(getString(R.string.beitrittscode_zurueckziehen), Art.WARNUNG_UMRISS) {
                zurueckziehen(gruppe, offener)
            },
        ),
        mitOben(8),
    )
}

/**
 * Asks for confirmation in warning style, and only after that hands the revocation to
 * beitrittscodeAbschnittZurueckziehen on a background thread.
 */
private fun MainActivity.zurueckziehen(gruppe: ChatGroup, offener: OffenerBeitrittscode) {
    bestaetige(
        R.string.beitrittscode_zurueckziehen_frage, getString(R.string.beitrittscode_zurueckziehen), warnung = true,
    ) {
        imHintergrund { beitrittscodeAbschnittZurueckziehen(this, gruppe, offener) }
    }
}

// ── Screen: create join code ───────────────────────────────────────────

fun MainActivity.beitrittscodeErzeugenAnsicht(gruppeId: String): android.view.View {
    // An unknown group id falls back to the chats tab instead of an empty screen.
    val gruppe = kern.gruppe(gruppeId) ?: return chatsTab()
    val k = spalte()
    k.addView(fliesstext(getString(R.string.beitrittscode_erklaerung)))
    val text = eingabe(getString(R.string.beitrittscode_begleittext))
    // The counter shows the typed length against Beitrittscodes.BEGLEITTEXT_MAX.
    k.addView(feldMitUeberschrift(getString(R.string.beitrittscode_begleittext), text, zaehler(text, Beitrittscodes.BEGLEITTEXT_MAX)), mitOben(18))
    k.addView(
        untertitel(getString(R.string.beitrittscode_begleittext_hinweis)),
        mitOben(6),
    )
    // The button is created with an empty action and the listener is set afterwards, because the
    // listener needs the erzeugen reference to disable the button.
    val erzeugen = knopf(getString(R.string.beitrittscode_erzeugen)) {}
    erzeugen.setOnClickListener {
        // Disabling blocks a second request while one is running. The button is enabled again only
        // on Abgelehnt or KeineVerbindung; on success the group view is shown, and it loads the
        // new code again.
        erzeugen.isEnabled = false
        val begleittext = text.text.toString()
        imHintergrund {
            when (val handlung = de.garvadex.core.beitrittscode(kern, gruppeId, begleittext, false)) {
                is de.garvadex.core.Handlung.Erledigt -> imVordergrund {
                    zeige(gruppenAnsicht(gruppeId), Tab.Chats)
                }
                is de.garvadex.core.Handlung.Abgelehnt -> imVordergrund {
                    erzeugen.isEnabled = true
                    melde(handlung.meldung)
                }
                is de.garvadex.core.Handlung.KeineVerbindung -> imVordergrund {
                    erzeugen.isEnabled = true
                    melde(getString(R.string.keine_verbindung))
                }
            }
        }
    }
    return unterseite(
        titel = getString(R.string.beitrittscode_titel, gruppe.name ?: getString(R.string.gruppe)),
        inhalt = k,
        unten = knopfSpalte(
            erzeugen,
            knopf(getString(R.string.abbrechen), Art.UMRISS) { zeige(gruppenAnsicht(gruppeId), Tab.Chats) },
        ),
    )
}

// ── Screen: redeem join code ───────────────────────────────────────────

fun MainActivity.beitrittscodeEinloesenAnsicht(): android.view.View {
    val text = eingabe(getString(R.string.beitrittscode_einloesen), code = true)
    // The error view starts hidden, and pruefe fills it for both typed and scanned codes.
    val fehler = fehlertext().also { it.visibility = android.view.View.GONE }
    return codeEinloesenSeite(
        titel = getString(R.string.beitrittscode_einloesen),
        erklaerung = getString(R.string.beitrittscode_einloesen_erklaerung),
        feldUeberschrift = getString(R.string.beitrittscode_abschnitt),
        feld = text,
        fehler = fehler,
        pruefenText = getString(R.string.pruefen),
        pruefen = { pruefe(text.text.toString(), fehler) },
        scannen = {
            scanne(getString(R.string.beitrittscode_qr_scannen)) { pruefe(it, fehler) }
        },
        zurueckText = getString(R.string.zurueck),
        zurueck = { oeffneTab(Tab.Chats) },
    )
}

/**
 * Checks the code off the main thread. On success it opens the offer preview with the checked
 * GeprueftesBeitrittsangebot; rejection or no connection is written into the error view, and the
 * user stays on the redeem screen.
 */
private fun MainActivity.pruefe(code: String, fehler: TextView) {
    imHintergrund {
        when (val handlung = de.garvadex.core.beitrittscodePruefen(kern, code)) {
            is de.garvadex.core.Handlung.Erledigt -> imVordergrund {
                zeige(beitrittsangebotAnsicht(handlung.wert), Tab.Chats)
            }
            is de.garvadex.core.Handlung.Abgelehnt -> imVordergrund { zeigeFehler(fehler, handlung.meldung) }
            is de.garvadex.core.Handlung.KeineVerbindung -> imVordergrund {
                zeigeFehler(fehler, getString(R.string.keine_verbindung))
            }
        }
    }
}

/**
 * Preview of a checked join code: group, accompanying text, validity
 * and the user's children to choose from; children that are already
 * members are disabled. Whether the user joins too is only asked when
 * the answer isn't fixed.
 */
fun MainActivity.beitrittsangebotAnsicht(angebot: de.garvadex.core.daten.GeprueftesBeitrittsangebot): android.view.View {
    val vor = angebot.vorschau
    val k = spalte()
    k.addView(listenKarte(links = gruppenFeld(), titel = vor.groupName, zweite = null))
    vor.accompanyingText?.let { k.addView(hinweiskarte(it), mitOben(10)) }

    // Kinder zum Ankreuzen; wer schon Mitglied ist, bleibt gesperrt.
    val auswahlKinder = LinkedHashMap<String, CheckBox>()
    val bereitsKinder = angebot.bereitsMitgliedKinder
    val kinder = kern.kinder()
    val kinderKarte = karte(12)
    if (kinder.isEmpty()) {
        kinderKarte.addView(
            untertitel(getString(R.string.beitrittscode_keine_kinder)).also { it.setPadding(dp(2), 0, 0, 0) },
        )
    } else {
        kinderKarte.addView(
            kartentitel(getString(R.string.beitrittscode_kinder), 15f).also { it.setPadding(dp(2), dp(2), 0, dp(2)) },
        )
        for (kind in kinder) {
            // Children who are already members get a disabled, unticked checkbox that cannot be
            // ticked, so they never count toward the selection.
            val schon = kind.id in bereitsKinder
            val cb = gestalteAuswahl(
                CheckBox(this), kind.name.ifBlank { getString(R.string.kind_ohne_namen) },
            )
            cb.isEnabled = !schon
            auswahlKinder[kind.id] = cb
            kinderKarte.addView(
                auswahlZeile(
                    cb,
                    when {
                        schon -> getString(R.string.beitrittscode_kind_bereits)
                        kind.hatProfil -> getString(R.string.geraet_gekoppelt)
                        else -> getString(R.string.kein_geraet_gekoppelt)
                    },
                ),
            )
        }
    }
    kinderKarte.addView(linie(4, 2))

    // Self: only offered when not a member yet and at least one child
    // is ticked; otherwise the answer is fixed and explained instead.
    val selbstCheck = gestalteAuswahl(CheckBox(this), getString(R.string.beitrittscode_selbst))
    val selbstHinweis = untertitel("")
    kinderKarte.addView(selbstCheck)
    kinderKarte.addView(selbstHinweis)
    k.addView(kinderKarte, mitOben(12))

    // Sets the self choice from the current ticks. If the user is already a member, the checkbox
    // is hidden and the hint explains why. If no child is ticked, the checkbox is hidden and the
    // answer is fixed. Otherwise the checkbox is shown and the hint is hidden. For example, when
    // not a member, ticking one child gives gewaehlt = 1 and shows the checkbox, and unticking it
    // again gives 0 and hides it.
    val aktualisiere: () -> Unit = {
        val gewaehlt = auswahlKinder.values.count { it.isChecked }
        if (angebot.selbstMitglied) {
            selbstCheck.visibility = android.view.View.GONE
            selbstHinweis.text = getString(R.string.beitrittscode_selbst_bereits)
        } else if (gewaehlt == 0) {
            selbstCheck.visibility = android.view.View.GONE
            selbstHinweis.text = getString(R.string.beitrittscode_selbst_fest)
        } else {
            selbstCheck.visibility = android.view.View.VISIBLE
            selbstHinweis.text = ""
        }
        selbstHinweis.visibility =
            if (selbstHinweis.text.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }
    // Every child checkbox re-runs aktualisiere, and the direct call that follows sets the state
    // before any tick.
    for (cb in auswahlKinder.values) cb.setOnCheckedChangeListener { _, _ -> aktualisiere() }
    aktualisiere()

    val beitreten = knopf(getString(R.string.beitreten)) {}
    beitreten.setOnClickListener {
        val gewaehlt = auswahlKinder.filterValues { it.isChecked }.keys.toList()
        // A tick left on the self checkbox counts only while it is visible. For example, after all
        // children are unticked, a hidden tick does not count.
        val selbst = selbstCheck.visibility == android.view.View.VISIBLE && selbstCheck.isChecked
        // With no child chosen and the user already a member, nothing new would join, so no
        // request is sent. In every other case the request goes out.
        if (gewaehlt.isEmpty() && angebot.selbstMitglied) {
            melde(getString(R.string.beitrittscode_nichts_neues))
            return@setOnClickListener
        }
        // The button stays disabled while the join is submitted; beitrittsangebotAnsichtBeitreten
        // receives the button together with the chosen ids and the self flag.
        beitreten.isEnabled = false
        imHintergrund { beitrittsangebotAnsichtBeitreten(this, angebot, gewaehlt, selbst, beitreten) }
    }

    return unterseite(
        titel = getString(R.string.beitrittscode_angebot),
        inhalt = k,
        untertitel = "${getString(R.string.beitrittscode_angebot_von, vor.creatorDisplayName)} · " +
            getString(R.string.beitrittscode_gueltig_bis, zeit(vor.expiresAt)),
        unten = knopfSpalte(
            beitreten,
            knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Chats) },
        ),
    )
}

// ── Progress view and result ───────────────────────────────────────────

/**
 * Progress and result of a join; refreshed every three seconds while
 * the page is shown.
 */
fun MainActivity.beitrittStandAnsicht(operationId: String): android.view.View {
    // The join is read on the calling thread, and an unknown operation id falls back to the chats
    // tab.
    val beitritt = de.garvadex.core.beitritt(kern, operationId) ?: return chatsTab()
    val gruppe = kern.gruppe(beitritt.groupId)
    // The local group name is used if the group is already known here; otherwise the name from the
    // code preview is used.
    val gruppenname = gruppe?.name ?: beitritt.preview.groupName
    val stand = spalte()
    val unten = spalte()
    beitrittStandAnsichtFuelle(stand, unten, operationId, beitritt)
    val seite = unterseite(
        titel = getString(R.string.beitritt_titel, gruppenname),
        inhalt = stand,
        unten = unten,
    )
    // Polls on the main looper. The first run comes 3000 ms after the page is built, and each run
    // queues the next one 3000 ms later while the refresh itself runs on a background thread.
    val schleife = Handler(Looper.getMainLooper())
    schleife.postDelayed(object : Runnable {
        override fun run() {
            // Returning without queuing the next run ends the loop once the page is no longer
            // shown.
            if (!seite.isAttachedToWindow) return
            imHintergrund { beitrittStandAnsichtAktualisieren(this@beitrittStandAnsicht, operationId, seite, beitritt, stand, unten) }
            schleife.postDelayed(this, 3000)
        }
    }, 3000)
    return seite
}

/**
 * Clears both columns and rebuilds them from beitritt.state: "Completed" shows the result,
 * "Rejected" shows the reason, and every other state shows what the join is waiting for.
 */
internal fun MainActivity.beitrittStandAnsichtFuelle(
    stand: LinearLayout,
    unten: LinearLayout,
    operationId: String,
    beitritt: de.garvadex.core.daten.LocalGroupJoin,
) {
    stand.removeAllViews()
    unten.removeAllViews()
    when (beitritt.state) {
        "Completed" -> {
            // Ergebnis: wer neu dazukommt, wer schon da war, selbst.
            val ergebnis = beitritt.ergebnis
            // Each row pairs a sentence with a flag: true for someone newly added, false for
            // someone who was already a member. For example, one new child and selbstBestehend
            // give two rows, flagged true and false. A null ergebnis gives a success card with no
            // rows.
            val zeilen = mutableListOf<Pair<String, Boolean>>()
            if (ergebnis != null) {
                if (ergebnis.neueKinder.isNotEmpty()) {
                    zeilen.add(getString(R.string.beitritt_neu, namen(ergebnis.neueKinder)) to true)
                }
                if (ergebnis.bestehendeKinder.isNotEmpty()) {
                    zeilen.add(getString(R.string.beitritt_bestehend, namen(ergebnis.bestehendeKinder)) to false)
                }
                if (ergebnis.selbstAufgenommen) {
                    zeilen.add(getString(R.string.beitritt_selbst_neu) to true)
                }
                if (ergebnis.selbstBestehend) {
                    zeilen.add(getString(R.string.beitritt_selbst_bestehend) to false)
                }
            }
            stand.addView(erfolgsKarte(getString(R.string.beitritt_erfolgreich), zeilen))
            unten.addView(
                breit(knopf(getString(R.string.beitritt_zur_gruppe)) {
                    // The join is closed off in the background while the chat opens at once,
                    // without waiting for that call to finish.
                    imHintergrund { beitrittStandAnsichtAbschliessen(this, operationId) }
                    zeige(chatAnsicht(beitritt.groupId), Tab.Chats)
                }),
            )
        }
        "Rejected" -> {
            val kasten = karte(14)
            kasten.addView(
                fehlertext(getString(R.string.beitritt_abgewiesen, beitrittGrund(beitritt.abweisungsgrund))),
            )
            stand.addView(kasten)
            unten.addView(
                breit(knopf(getString(R.string.fertig)) {
                    // Closes the rejected join in the background and returns to the chats tab.
                    imHintergrund { beitrittStandAnsichtAbschliessen(this, operationId) }
                    oeffneTab(Tab.Chats)
                }),
            )
        }
        else -> {
            // Text je nach dem, worauf der Beitritt gerade wartet.
            val wartet = when (beitritt.waiting) {
                "Removal" -> R.string.beitritt_wartet_removal
                "Coordinator" -> R.string.beitritt_wartet_coordinator
                "Seal" -> R.string.beitritt_wartet_seal
                "Queue" -> R.string.beitritt_wartet_queue
                "KeyPackages" -> R.string.beitritt_wartet_keypackages
                else -> if (beitritt.ergebnis != null) R.string.beitritt_wartet_zustellung
                else R.string.beitritt_wartet
            }
            stand.addView(uebertragenKarte(getString(wartet)))
            unten.addView(
                knopfSpalte(
                    knopf(getString(R.string.beitritt_ergebnis_pruefen), Art.UMRISS) {
                        // Lets the user trigger a check right away instead of waiting for the next
                        // three-second poll; the same stand and unten columns are passed on.
                        imHintergrund { beitrittStandAnsichtFortsetzen(this, operationId, stand, unten) }
                    },
                    knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Chats) },
                ),
            )
        }
    }
}

/**
 * Child ids as names; unknown or unnamed children get the placeholder
 * name.
 */
private fun MainActivity.namen(ids: List<String>): String =
    ids.joinToString(", ") { id ->
        kern.kind(id)?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.kind_ohne_namen)
    }

/** Rejection reason → sentence. */
private fun MainActivity.beitrittGrund(kennzeichen: String?): String = getString(
    when (kennzeichen) {
        "CodeRevoked" -> R.string.beitritt_grund_zurueckgezogen
        "CodeReplaced" -> R.string.beitritt_grund_ersetzt
        "CodeExpired" -> R.string.beitritt_grund_abgelaufen
        "GroupClosed" -> R.string.beitritt_grund_geschlossen
        "GuardianshipEnded" -> R.string.beitritt_grund_zustaendigkeit
        else -> R.string.beitritt_grund_ungueltig
    },
)

/** Cards for the open joins. */
fun MainActivity.beitritteListe(): List<android.view.View> {
    // Builds one card per join from offeneBeitritte. The title uses the local group name if known,
    // otherwise the preview name, and each card opens beitrittStandAnsicht for its operation.
    // Joins that are neither completed nor rejected show only the generic waiting text, not the
    // specific reason that the progress view shows.
    val liste = mutableListOf<android.view.View>()
    for (beitritt in de.garvadex.core.offeneBeitritte(kern)) {
        val gruppe = kern.gruppe(beitritt.groupId)
        // Joined names from namen go through kern.kind, so an id that cannot be found there or a
        // blank name shows the placeholder. For example, ids [a, b] with b unknown give "name of
        // a, placeholder".
        val titel = getString(R.string.beitritt_laeuft, gruppe?.name ?: beitritt.preview.groupName)
        val oeffnen: () -> Unit = { zeige(beitrittStandAnsicht(beitritt.operationId), Tab.Chats) }
        val karte = when (beitritt.state) {
            "Completed" -> listenKarte(
                links = null,
                titel = titel,
                zweite = null,
                unter = mitPunkt(getString(R.string.beitritt_erfolgreich), Farbe.ERFOLG),
                bei = oeffnen,
            )
            "Rejected" -> listenKarte(
                links = null,
                titel = titel,
                zweite = getString(R.string.beitritt_abgewiesen, beitrittGrund(beitritt.abweisungsgrund)),
                zweiteFarbe = Farbe.FEHLER,
                bei = oeffnen,
            )
            else -> uebertragenKarte(titel, getString(R.string.beitritt_wartet), oeffnen)
        }
        liste.add(karte)
    }
    return liste
}
