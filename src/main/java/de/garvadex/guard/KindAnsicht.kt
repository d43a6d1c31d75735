/*
 * Builds the detail screen for a single child: a header with the child's name and any other
 * guardians, a tab bar of sections, and a content column filled by the section chosen. Each
 * section reads the child from `kern` when it is built and shows the data as it was at that
 * moment. After a change is saved, or a tab is picked, the whole view is rebuilt through
 * `kindAnsicht` and replaced with `zeige`, so the new state appears. The background calls follow
 * one pattern. `imHintergrund` runs the call into `kern`, then `imVordergrund` reports a rejection
 * with `melde` and navigates. The two confirmation pages, for detaching from a child and for the
 * only-guardian case, can hand off to each other depending on the rejection message.
 */
package de.garvadex.guard

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import java.text.DateFormat
import java.util.Date

/**
 * Die Einzel-Kind-Ansicht mit ihren Abschnitten als Reiter.
 */
fun MainActivity.kindAnsicht(kindId: String, abschnitt: Abschnitt = Abschnitt.Name): View {
    // If the id no longer resolves to a child, the child list is returned instead of a detail
    // view.
    val kind = kern.kind(kindId) ?: return kinderliste()
    // A blank name falls back to a placeholder string, and that placeholder is used for the title
    // and the letter avatar.
    val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }

    val spalte = spalte()

    // Weitere Guardians dieses Kindes als Untertitel.
    val weitere = kind.aktiveGuardians.filter { it.identityId != kern.self().identityId }
    val weitereText = if (weitere.isEmpty()) {
        null
    } else {
        getString(
            R.string.kind_weitere_guardians,
            weitere.joinToString(", ") { it.displayName.ifBlank { getString(R.string.guardian) } },
        )
    }

    // Tabs are labelled from every `Abschnitt` entry in declaration order. Picking one rebuilds
    // the whole detail view for that section instead of swapping only the content column.
    val reiter = reiter(Abschnitt.entries.map { beschriftung(it) to it }, abschnitt) {
        zeige(kindAnsicht(kindId, it), Tab.Kinder)
    }

    when (abschnitt) {
        // The Name tab stacks three blocks in this order: the name fields, the chat buttons, then
        // the detach area separated by a line.
        Abschnitt.Name -> {
            nameAbschnitt(spalte, kind)
            chatWege(spalte, kind)
            loesenAbschnitt(spalte, kind)
        }

        Abschnitt.Kontakte -> kontakteAbschnitt(spalte, kind)
        Abschnitt.Freigabestufen -> freigabestufenAbschnitt(spalte, kind)
        Abschnitt.Geraet -> geraetAbschnitt(spalte, kind)
    }

    // The back action opens the Kinder tab rather than returning to a previous screen.
    return unterseite(
        titel = name,
        inhalt = spalte,
        zurueck = { oeffneTab(Tab.Kinder) },
        links = buchstabenFeld(name, kind.id, 34),
        untertitel = weitereText,
        reiter = reiter,
    )
}

/**
 * Maps each section to its tab label. The mapping is exhaustive over `Abschnitt`, so a new entry
 * must get a label here.
 */
private fun MainActivity.beschriftung(abschnitt: Abschnitt): String = when (abschnitt) {
    Abschnitt.Name -> getString(R.string.abschnitt_name)
    Abschnitt.Kontakte -> getString(R.string.kontakte)
    Abschnitt.Freigabestufen -> getString(R.string.abschnitt_freigabestufen)
    Abschnitt.Geraet -> getString(R.string.abschnitt_geraet)
}

/**
 * Freigabestufen: die Regeln als Karten, darunter der Hinweis zur
 * Text-Regel und das Aenderungsprotokoll.
 */
private fun MainActivity.freigabestufenAbschnitt(spalte: LinearLayout, kind: Child) {
    val regeln = kind.rules

    val jaNein = listOf(getString(R.string.ja) to true, getString(R.string.nein) to false)

    // Shared handler for every segment bar. It sends one rule change in the background and then
    // rebuilds the view on the Freigabestufen tab, so the bars show what `kern` now reports
    // instead of the tapped value.
    fun setze(aenderung: Regelaenderung) = imHintergrund {
        val ergebnis = kern.freigabestufeAendern(kind.id, aenderung)
        imVordergrund {
            // Ein Fehler wird gemeldet; die Ansicht wird in jedem Fall
            // neu aufgebaut.
            if (ergebnis is Handlung.Abgelehnt) {
                melde(ergebnis.meldung)
            }
            zeige(kindAnsicht(kind.id, Abschnitt.Freigabestufen), Tab.Kinder)
        }
    }

    // Each segment bar starts from the child's current rule value. For example, tapping "Nein" on
    // the read-along card calls `Regelaenderung.mitlesen(false)`.
    spalte.addView(
        freigabeKarte(
            getString(R.string.regel_mitlesen),
            segmentleiste(jaNein, regeln.readAlong) { setze(Regelaenderung.mitlesen(it)) },
            beschriftungLinks = true,
        ),
    )
    // Every card after the first is wrapped in `mitAbstand` so the cards are spaced apart; the
    // first card sits at the top of the column.
    spalte.addView(
        mitAbstand(
            freigabeKarte(
                getString(R.string.regel_medienkontrolle),
                segmentleiste(jaNein, regeln.mediaControl) { setze(Regelaenderung.medienkontrolle(it)) },
                beschriftungLinks = true,
            ),
        ),
    )
    // The three-option media bar and the voice bar are given `beschriftungLinks = false`, which
    // puts the title above a full-width bar. The yes/no cards place the title to the left of a
    // fixed-width bar.
    spalte.addView(
        mitAbstand(
            freigabeKarte(
                getString(R.string.regel_bilder_videos),
                segmentleiste(
                    listOf(
                        getString(R.string.medien_kamera) to SendMedia.Camera,
                        getString(R.string.medien_galerie) to SendMedia.Gallery,
                        getString(R.string.medien_nichts) to SendMedia.None,
                    ),
                    regeln.sendImagesAndVideos,
                ) { setze(Regelaenderung.bilderUndVideos(it)) },
                beschriftungLinks = false,
            ),
        ),
    )
    spalte.addView(
        mitAbstand(
            freigabeKarte(
                getString(R.string.regel_sprachnachrichten),
                segmentleiste(
                    listOf(
                        getString(R.string.stimme_aufnehmen) to SendVoice.Record,
                        getString(R.string.medien_nichts) to SendVoice.None,
                    ),
                    regeln.sendVoice,
                ) { setze(Regelaenderung.sprachnachrichten(it)) },
                beschriftungLinks = false,
            ),
        ),
    )
    spalte.addView(
        mitAbstand(
            freigabeKarte(
                getString(R.string.regel_speichern),
                segmentleiste(jaNein, regeln.saveToDevice) { setze(Regelaenderung.speichern(it)) },
                beschriftungLinks = true,
            ),
        ),
    )

    // Ausstehende Aenderungen.
    val ausstehend = kern.ausstehendeAenderungen(kind.id)
    // Shown only when `kern` reports pending changes. Each change is written as "field → new
    // value", joined with commas; for example, two changes give "a → x, b → y".
    if (ausstehend.isNotEmpty()) {
        spalte.addView(
            hinweiskarte(
                getString(
                    R.string.regel_ausstehend,
                    ausstehend.joinToString(", ") { "${it.feld} → ${it.neuerWert}" },
                ),
            ),
            mitOben(10),
        )
    }

    // Hinweis auf die feste Text-Regel.
    spalte.addView(hinweiskarte(getString(R.string.regel_text_immer)), mitOben(10))

    // Aenderungsprotokoll.
    val protokoll = karte(polster = 14)
    protokoll.addView(
        kartentitel(getString(R.string.protokoll), groesse = 15f).apply {
            setPadding(0, 0, 0, dp(4))
        },
    )
    // An empty change list shows a single "empty" line instead of entries.
    if (kind.ruleChanges.isEmpty()) {
        protokoll.addView(untertitel(getString(R.string.protokoll_leer)))
    } else {
        // Entries are shown in list order. `changedAt` is passed to `Date(long)`, so it is read as
        // milliseconds since the epoch and formatted as a short date and time in the device
        // locale.
        kind.ruleChanges.forEachIndexed { index, änderung ->
            val zeit = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
            ).format(Date(änderung.changedAt))
            // neuester is true only for the first entry, index 0. The other entries are laid out as
            // following entries.
            protokoll.addView(
                protokollEintrag(
                    einstellung = feldname(änderung.rule),
                    alt = feldwert(änderung.rule, änderung.oldValue),
                    neu = feldwert(änderung.rule, änderung.newValue),
                    name = änderung.changedByDisplayName,
                    zeit = zeit,
                    neuester = index == 0,
                ),
            )
        }
    }
    spalte.addView(protokoll, mitOben(14))
}

/** Eine Freigabe-Karte: Titel gegenueber dem Segment oder darunter. */
private fun MainActivity.freigabeKarte(
    title: String,
    segment: View,
    beschriftungLinks: Boolean,
): View {
    // The padding set here replaces whatever padding `karte(polster = 14)` applied, giving 8dp at
    // the top and 10dp at the bottom.
    val karte = karte(polster = 14).apply {
        setPadding(dp(14), dp(8), dp(14), dp(10))
    }
    // Left-label layout: the title has width 0 with weight 1, so it takes all space left over
    // after the segment's fixed 140dp.
    if (beschriftungLinks) {
        karte.addView(
            zeile().apply {
                addView(
                    kartentitel(title, groesse = 16f),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(segment, LinearLayout.LayoutParams(dp(140), ViewGroup.LayoutParams.WRAP_CONTENT))
            },
        )
    } else {
        // Stacked layout: the title gets a little vertical padding and the segment stretches to
        // the card's full width.
        karte.addView(kartentitel(title, groesse = 16f).apply { setPadding(0, dp(6), 0, dp(2)) })
        karte.addView(
            segment,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    return karte
}

/**
 * Geraete des Kindes: ohne Kopplung ein Leerzustand mit Koppel-Knopf,
 * sonst die gekoppelten Geraete und die Wege zur Geraeteseite.
 */
private fun MainActivity.geraetAbschnitt(spalte: LinearLayout, kind: Child) {
    // With no paired profile the section shows only an empty state with a pairing button and
    // returns early.
    if (kind.profiles.isEmpty()) {
        val leer = karte(polster = 8)
        leer.addView(
            leerzustand(
                R.drawable.symbol_smartphone,
                getString(R.string.kein_geraet_gekoppelt),
                knopf = knopf(getString(R.string.geraet_koppeln)) { starteKopplung(kind.id) },
            ),
        )
        spalte.addView(leer)
        return
    }

    val karte = karte(polster = 14)
    // The heading with the device count appears only when there are two or more profiles; a single
    // device is shown without it.
    if (kind.profiles.size > 1) {
        karte.addView(
            kartentitel(getString(R.string.geraete_des_kindes, kind.profiles.size), groesse = 15f).apply {
                setPadding(0, 0, 0, dp(4))
            },
        )
    }
    // One line per profile, showing `pairedAt` formatted with a medium date and a short time.
    for (profil in kind.profiles) {
        val seit = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
        ).format(Date(profil.pairedAt))
        karte.addView(
            text(getString(R.string.gekoppelt_seit, seit), schriften.regular, 15f, Farbe.TEXT, 1.4f),
        )
    }
    // Both buttons act on this child: one opens the device page and one starts pairing an
    // additional device.
    karte.addView(
        knopfZeile(
            knopf(getString(R.string.geraeteseite), Art.UMRISS) { oeffneGeraeteSeite(kind.id) },
            knopf(getString(R.string.weiteres_geraet_koppeln), Art.UMRISS) { starteKopplung(kind.id) },
        ),
        mitOben(10),
    )
    karte.addView(untertitel(getString(R.string.letztes_geraet_hinweis)), mitOben(8))
    spalte.addView(karte)
}

private fun MainActivity.nameAbschnitt(spalte: LinearLayout, kind: Child) {
    // Name des Kindes und der eigene Anzeigename fuer das Kind.
    val eigener = eingabe(getString(R.string.kind_name), kind.name)
    // The second field edits how the current guardian is named for this child. A null override is
    // shown as an empty field.
    val spiegel = eingabe(
        getString(R.string.so_heisse_ich_fuer, kind.name),
        kind.guardianDisplayNameOverride.orEmpty(),
    )

    spalte.addView(feldMitUeberschrift(getString(R.string.kind_name), eigener))
    spalte.addView(feldMitUeberschrift(getString(R.string.so_heisse_ich_fuer, kind.name), spiegel), mitOben(16))
    spalte.addView(
        untertitel(getString(R.string.so_heisse_ich_erklaerung)),
        mitOben(6),
    )

    spalte.addView(
        breit(
            knopf(getString(R.string.speichern)) {
                // An unchanged field is sent as null, so only edited values reach
                // `kindUmbenennen`. For example, if only the second field goes from empty to
                // "Papa", the call gets (null, "Papa"). If neither field changed, both values are
                // null.
                val nameNeu = eigener.text.toString().takeIf { it != kind.name }
                // Comparing against `orEmpty()` means that leaving a null override empty counts as
                // unchanged. Clearing an override that was set sends an empty string.
                val spiegelNeu = spiegel.text.toString()
                    .takeIf { it != kind.guardianDisplayNameOverride.orEmpty() }
                imHintergrund {
                    val ergebnis = kern.kindUmbenennen(kind.id, nameNeu, spiegelNeu)
                    imVordergrund {
                        if (ergebnis is Handlung.Abgelehnt) {
                            melde(ergebnis.meldung)
                        }
                        // The view is rebuilt on the Name tab whatever the result, so the fields
                        // show the stored values again.
                        zeige(kindAnsicht(kind.id, Abschnitt.Name), Tab.Kinder)
                    }
                }
            },
        ),
        mitOben(16),
    )
}

/**
 * Der Weg zu den Chats des Kindes: bei gekoppeltem Profil ein
 * Knopf zum eigenen Chat und einer zu den Chats des Kindes,
 * sonst der Weg zum Koppeln.
 */
private fun MainActivity.chatWege(spalte: LinearLayout, kind: Child) {
    val kindId = kind.id
    // Without a profile there is no chat, so the section shows a hint and a pairing button
    // instead.
    if (kind.hatProfil) {
        spalte.addView(
            knopfZeile(
                knopf(getString(R.string.zum_chat)) {
                    // The chat view gets a back callback that rebuilds this child's view (Name
                    // tab) and is shown under the Chats tab. The child's chat list stays under the
                    // Kinder tab.
                    zeige(
                        chatAnsicht(kind.chatId) { zeige(kindAnsicht(kindId), Tab.Kinder) },
                        Tab.Chats,
                    )
                },
                knopf(getString(R.string.kind_chats_oeffnen), Art.UMRISS) {
                    zeige(kindChatsAnsicht(kindId), Tab.Kinder)
                },
            ),
            mitOben(14),
        )
    } else {
        spalte.addView(hinweiskarte(getString(R.string.chat_erst_nach_kopplung)), mitOben(14))
        spalte.addView(
            breit(knopf(getString(R.string.geraet_koppeln)) { starteKopplung(kind.id) }),
            mitOben(10),
        )
    }
}

/**
 * Von-Kind-Loesen am Ende des Namensabschnitts. Als einziger
 * Guardian fuehrt der Weg zu Flügge, sonst zum Loesen.
 */
private fun MainActivity.loesenAbschnitt(spalte: LinearLayout, kind: Child) {
    val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
    spalte.addView(linie(oben = 18, unten = 14))

    // The same `einziger` flag picks the button label, the dialog it opens and the in-progress
    // text below, so the three always refer to the same path.
    val einziger = kind.einzigerGuardian(kern.self())
    val laeuft = kern.loesenLaeuft(kind.id)

    // Der gefaehrliche Knopf als Warnung mit Umriss.
    spalte.addView(
        breit(
            if (einziger) {
                knopf(getString(R.string.garvadex_knopf, name), Art.WARNUNG_UMRISS) {
                    zeige(garvadexDialog(kind.id))
                }
            } else {
                knopf(getString(R.string.loesen_knopf, name), Art.WARNUNG_UMRISS) {
                    zeige(loesenDialog(kind.id))
                }
            },
        ),
    )
    // While a detach is in progress for this child, a status line is added under the button.
    if (laeuft) {
        spalte.addView(
            untertitel(
                getString(
                    if (einziger) R.string.garvadex_laeuft else R.string.loesen_laeuft,
                    name,
                ),
            ),
            mitOben(6),
        )
    }
}

/**
 * Bestaetigungsseite fuer das Loesen: erst die Folgen, dann der
 * Knopf zum Bestaetigen.
 */
fun MainActivity.loesenDialog(kindId: String): View {
    val kind = kern.kind(kindId) ?: return kinderliste()
    val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
    val folgen = listOf(
        getString(R.string.loesen_folge_chats, name),
        getString(R.string.loesen_folge_eigener_chat, name),
        getString(R.string.loesen_folge_dokumentation, name),
        getString(R.string.loesen_folge_endgueltig, name),
        getString(R.string.loesen_folge_kind, name),
        getString(R.string.loesen_folge_guardians, name),
    )

    // The error line stays hidden until a failure is shown in it.
    val ausgang = fehlertext().apply { visibility = View.GONE }
    fun zeigeAusgang(meldung: String) {
        ausgang.text = meldung
        ausgang.visibility = View.VISIBLE
    }

    // The button is created with an empty action and its listener is set below, because that
    // listener has to reference both this button and the cancel button.
    val loesen = knopf(getString(R.string.loesen_bestaetigen), Art.WARNUNG) {}
    val abbrechen = knopf(getString(R.string.abbrechen), Art.UMRISS) {
        zeige(kindAnsicht(kindId), Tab.Kinder)
    }

    // Both buttons are disabled while the request runs, so it cannot be sent twice or left
    // halfway. Cancel is enabled again after any result; the confirm button is enabled again only
    // on the failure branches.
    loesen.setOnClickListener {
        loesen.isEnabled = false
        abbrechen.isEnabled = false
        imHintergrund {
            // `nestVerlassen = false` marks the ordinary detach, where other guardians remain.
            val handlung = kern.vonKindLoesen(kindId, nestVerlassen = false)
            imVordergrund {
                abbrechen.isEnabled = true
                when (handlung) {
                    is Handlung.Erledigt -> {
                        // Zurueck zur Uebersicht mit Meldung.
                        melde(getString(R.string.loesen_erledigt, name))
                        oeffneTab(Tab.Kinder)
                    }
                    // Inzwischen der einzige Guardian → Flügge-Pfad.
                    is Handlung.Abgelehnt ->
                        if (handlung.meldung == "Sie sind inzwischen der einzige Guardian dieses Kindes.") {
                            zeige(garvadexDialog(kindId, inzwischenEinziger = true))
                        } else {
                            zeigeAusgang(handlung.meldung)
                            loesen.isEnabled = true
                        }
                    // On no connection the error stays on this page and the confirm button is
                    // enabled again for a retry.
                    Handlung.KeineVerbindung -> {
                        zeigeAusgang(getString(R.string.loesen_keine_verbindung))
                        loesen.isEnabled = true
                    }
                }
            }
        }
    }

    return bestaetigungsSeite(
        frage = getString(R.string.loesen_titel, name),
        ueberschrift = getString(R.string.loesen_folgen),
        folgen = folgen,
        bestaetigen = loesen,
        abbrechen = abbrechen,
        zusatz = ausgang,
    )
}

/**
 * Bestaetigungsseite fuer Flügge: erst die Folgen, dann der
 * Knopf zum Bestaetigen.
 */
fun MainActivity.garvadexDialog(
    kindId: String,
    inzwischenEinziger: Boolean = false,
): View {
    val kind = kern.kind(kindId) ?: return kinderliste()
    val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
    val folgen = listOf(
        getString(R.string.garvadex_folge_nest, name),
        getString(R.string.garvadex_folge_endgueltig, name),
        getString(R.string.garvadex_folge_nichts_mehr, name),
        getString(R.string.garvadex_folge_lesen, name),
        getString(R.string.garvadex_folge_kontakte, name),
        getString(R.string.garvadex_folge_eigenes_geraet, name),
    )

    val ausgang = fehlertext().apply { visibility = View.GONE }
    fun zeigeAusgang(meldung: String) {
        ausgang.text = meldung
        ausgang.visibility = View.VISIBLE
    }

    val ausfliegen = knopf(getString(R.string.garvadex_bestaetigen), Art.WARNUNG) {}
    val abbrechen = knopf(getString(R.string.abbrechen), Art.UMRISS) {
        zeige(kindAnsicht(kindId), Tab.Kinder)
    }
    // When opened from a rejected detach, the explanation is shown from the start instead of
    // waiting for a failure.
    if (inzwischenEinziger) {
        zeigeAusgang(getString(R.string.garvadex_inzwischen_einziger, name))
    }

    // The flow matches `loesenDialog`: both buttons are locked during the call, cancel is always
    // enabled again afterwards, and the confirm button is enabled again only when the page stays
    // open after a failure.
    ausfliegen.setOnClickListener {
        ausfliegen.isEnabled = false
        abbrechen.isEnabled = false
        imHintergrund {
            // This is the same call as in loesenDialog. The only difference is nestVerlassen =
            // true.
            val handlung = kern.vonKindLoesen(kindId, nestVerlassen = true)
            imVordergrund {
                abbrechen.isEnabled = true
                when (handlung) {
                    is Handlung.Erledigt -> {
                        // Zurueck zur Uebersicht, nicht im Detail des
                        // Kindes bleiben.
                        melde(getString(R.string.garvadex_erledigt, name))
                        oeffneTab(Tab.Kinder)
                    }
                    // Ein weiterer Guardian kam dazwischen: Meldung und
                    // zurueck zur Kind-Ansicht.
                    is Handlung.Abgelehnt ->
                        if (handlung.meldung == "Dieses Kind hat inzwischen einen weiteren Guardian.") {
                            melde(getString(R.string.garvadex_nicht_mehr_letzter, name))
                            zeige(kindAnsicht(kindId), Tab.Kinder)
                        } else {
                            zeigeAusgang(handlung.meldung)
                            ausfliegen.isEnabled = true
                        }
                    // The no-connection text here is formatted with the child's name, unlike the
                    // one in the detach flow.
                    Handlung.KeineVerbindung -> {
                        zeigeAusgang(getString(R.string.garvadex_keine_verbindung, name))
                        ausfliegen.isEnabled = true
                    }
                }
            }
        }
    }

    return bestaetigungsSeite(
        frage = getString(R.string.garvadex_titel, name),
        ueberschrift = getString(R.string.garvadex_folgen, name),
        folgen = folgen,
        bestaetigen = ausfliegen,
        abbrechen = abbrechen,
        zusatz = ausgang,
    )
}
