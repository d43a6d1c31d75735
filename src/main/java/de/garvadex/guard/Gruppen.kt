/*
 * Builds the group screens as extensions of MainActivity: a form to create a group, the group
 * detail page with member, guardian, appointment and delete actions, a delete confirmation, and
 * row texts for the chat list and the history. Core calls run inside imHintergrund, and their
 * Handlung result is handled back in imVordergrund; most detail actions go through fuehreAus,
 * which shows a message and, on success, rebuilds gruppenAnsicht. The detail page first renders
 * members and group guardians without appointments and, for a managing guardian, replaces both
 * once kern.ernennungen answers. While the page stays attached it schedules a background update
 * every three seconds. The lock text from standGesperrt is passed down so that role, appointment
 * and rename buttons are disabled while it is set.
 */
package de.garvadex.guard

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox

import de.garvadex.core.austreten
import de.garvadex.core.kindHerausnehmen
import de.garvadex.core.mitgliedEntfernen
import de.garvadex.core.gruppeLoeschbarkeit
import de.garvadex.core.standGesperrt
import de.garvadex.core.ernennungen
import de.garvadex.core.ernennungAnnehmen
import de.garvadex.core.ernennungAblehnen
import de.garvadex.core.rolleAbgeben
import de.garvadex.core.gruppenGuardianAbsetzen
import de.garvadex.core.ernennungZurueckziehen
import de.garvadex.core.ernennen
import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Ernennung
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Loeschbarkeit
import de.garvadex.core.daten.OffenerBeitrittscode

import java.text.DateFormat
import java.util.Date

/**
 * Ansicht zum Anlegen einer Gruppe: Name, Auswahl der Kinder und Austritt
 * verwalten. Ist eine Anlage dieses Geräts noch offen, zeigt sie statt des
 * Formulars nur den Übertragungshinweis und klärt die Anlage im Hintergrund.
 */
fun MainActivity.gruppeAnlegenAnsicht(): View {
    // Column that collects every section of the form, or only the transfer note while a creation
    // is still pending.
    val schicht = spalte()
    // Offene Anlage: erst klären, dann je nach Ergebnis Gruppe oder erneut diese Ansicht zeigen.
    if (kern.offeneGruppenAnlage()?.pendingSubmission != null) {
        schicht.addView(uebertragenKarte(getString(R.string.gruppe_anlage_offen)))
        // The blocking kern.gruppenAnlageKlaeren call runs off the UI thread, and its result is
        // only evaluated inside imVordergrund.
        imHintergrund {
            val handlung = kern.gruppenAnlageKlaeren()
            imVordergrund {
                // A resolved creation that returns a group opens its detail page. A null result
                // rebuilds this view, which shows the form or, if a submission is still pending,
                // the note and another resolution attempt.
                when (handlung) {
                    is Handlung.Erledigt -> {
                        val gruppe = handlung.wert
                        if (gruppe != null) {
                            zeige(gruppenAnsicht(gruppe.id), Tab.Chats)
                        } else {
                            zeige(gruppeAnlegenAnsicht(), Tab.Chats)
                        }
                    }
                    is Handlung.Abgelehnt -> {
                        melde(handlung.meldung)
                        zeige(gruppeAnlegenAnsicht(), Tab.Chats)
                    }
                    // Without a connection only a message appears; the transfer note stays and
                    // nothing is retried until this view is built again.
                    Handlung.KeineVerbindung ->
                        melde(getString(R.string.keine_verbindung))
                }
            }
        }
        // Returning here keeps the form from being built while a creation of this device is still
        // open.
        return unterseite(getString(R.string.gruppe_anlegen), schicht)
    }
    val name = eingabe(getString(R.string.gruppenname))
    schicht.addView(feldMitUeberschrift(getString(R.string.gruppenname), name))

    val kinderKarte = karte(12)
    kinderKarte.addView(kartentitel(getString(R.string.gruppe_kinder), 15f).apply {
        setPadding(dp(2), dp(2), 0, dp(2))
    })
    val kinder = kern.kinder()
    // A LinkedHashMap keyed by child id keeps the order of kern.kinder(), so the selected ids
    // collected on submit come out in display order.
    val kinderBoxen = LinkedHashMap<String, CheckBox>()
    if (kinder.isEmpty()) {
        kinderKarte.addView(
            untertitel(getString(R.string.gruppe_keine_kinder)),
            mitOben(4),
        )
    } else {
        for (kind in kinder) {
            // Auch Kinder ohne gekoppeltes Gerät sind wählbar.
            val box = gestalteAuswahl(CheckBox(this), kind.name)
            // Every child starts unselected; nothing is preselected.
            box.isChecked = false
            kinderBoxen[kind.id] = box
            // The subline is chosen from hatProfil, showing one of two strings for a coupled
            // device or for none.
            kinderKarte.addView(auswahlZeile(box, getString(
                if (kind.hatProfil) R.string.geraet_gekoppelt else R.string.kein_geraet_gekoppelt,
            )))
        }
    }

    // Austritt verwalten: die Erklärungen erscheinen nur bei gesetztem Haken.
    kinderKarte.addView(linie(4, 2))
    val austrittHaken = gestalteAuswahl(CheckBox(this),
        getString(R.string.gruppe_austritt))
    // Both explanations start as GONE, so they take no space until the listener below shows them.
    val austrittErklaerung = untertitel(getString(R.string.gruppe_austritt_verwalten)).apply {
        visibility = View.GONE
    }
    val austrittHinweis = untertitel(getString(R.string.gruppe_austritt_verlauf)).apply {
        visibility = View.GONE
    }
    austrittHaken.setOnCheckedChangeListener { _, an ->
        austrittErklaerung.visibility = if (an) View.VISIBLE else View.GONE
        austrittHinweis.visibility = if (an) View.VISIBLE else View.GONE
    }
    kinderKarte.addView(austrittHaken)
    kinderKarte.addView(austrittErklaerung)
    kinderKarte.addView(austrittHinweis)
    schicht.addView(kinderKarte, mitOben(18))

    // The button is created with an empty action and its listener is set afterwards, because the
    // listener has to reference anlegen itself to disable it.
    val anlegen = knopf(getString(R.string.anlegen)) {}
    anlegen.setOnClickListener {
        // Disabling before the background hand-off keeps a second tap from submitting the same
        // group twice; the button is passed on to gruppeAnlegenAnsichtAnlegen.
        anlegen.isEnabled = false
        // Name, selection and checkbox are read here on the UI thread, so the background block
        // only gets plain values and does not touch the views.
        val gruppenname = name.text.toString()
        // Keeps only the ids whose box is checked: boxes for ids a, b and c with b and c checked
        // give [b, c].
        val gewaehlteKinder = kinderBoxen.filterValues { it.isChecked }.keys.toList()
        val austritt = austrittHaken.isChecked
        imHintergrund { gruppeAnlegenAnsichtAnlegen(this, gruppenname, gewaehlteKinder, austritt, anlegen) }
    }
    // Cancelling leaves all further handling to gruppeAnlegenAnsichtAbbrechen in the background.
    val abbrechen = knopf(getString(R.string.abbrechen), Art.UMRISS) {
        imHintergrund { gruppeAnlegenAnsichtAbbrechen(this) }
    }
    return unterseite(getString(R.string.gruppe_anlegen), schicht, unten = knopfSpalte(anlegen, abbrechen))
}

/**
 * Detailansicht einer Gruppe: Hinweise, Mitglieder, Gruppen-Guardians,
 * Beitrittscode und Aktionen. Solange die Ansicht angezeigt wird, stößt sie
 * alle drei Sekunden eine Aktualisierung im Hintergrund an.
 */
fun MainActivity.gruppenAnsicht(
    gruppeId: String,
    nachEntfernen: Boolean = false,
    nachUmbenennen: OffenerBeitrittscode? = null,
): View {
    // An unknown group id falls back to the chats tab instead of an empty detail page.
    val gruppe = kern.gruppe(gruppeId) ?: return chatsTab()
    val eigeneKennung = kern.self().identityId
    // Resolved names are computed once and shared by the appointment note, the member card and the
    // guardian section.
    val wirksameNamen = kern.gruppennamen(gruppe)
    val schicht = spalte()
    // Counts the sections already added, so dazu can tell the first one apart.
    var abschnitte = 0

    // Jeder Abschnitt außer dem ersten bekommt Abstand nach oben.
    fun dazu(ansicht: View, abstand: Int = 10) {
        // The first call adds the view as it is and raises the counter to 1; every later call
        // wraps it with mitAbstand and the given gap, 10 unless a caller passes another.
        schicht.addView(if (abschnitte++ != 0) mitAbstand(ansicht, abstand) else ansicht)
    }

    // A group without a name yet is shown as still being transferred.
    if (gruppe.name == null) {
        dazu(uebertragenKarte(getString(R.string.gruppe_uebertragung_ausstehend)))
    }
    if (gruppe.beendet) {
        dazu(hinweiskarte(getString(R.string.gruppe_beendet)))
    }
    // Management controls require being a group guardian of a group that has not ended.
    val verwaltet = gruppe.isOwnGroupGuardian && !gruppe.beendet
    // A non-null value is a lock text; it is shown as a card and disables the buttons that change
    // roles, appointments or the name.
    val sperre = kern.standGesperrt(gruppe)
    // The lock card appears only where it matters: for a managing guardian or for someone with an
    // open appointment, and never for an ended group.
    if (sperre != null && !gruppe.beendet && (verwaltet || gruppe.openAppointment != null)) {
        dazu(uebertragenKarte(sperre))
    }
    // Offene Ernennung: annehmen oder ablehnen, mit dem Namen des ernennenden Guardians.
    val ernennung = gruppe.openAppointment.takeIf { !gruppe.isOwnGroupGuardian && !gruppe.beendet }
    if (ernennung != null) {
        // May be null; the note then falls back to the unknown-guardian text.
        val einladender = wirksameNamen.guardian(ernennung.appointedByIdentityId)
        val annehmen = knopf(getString(R.string.ernennung_annehmen)) {
            // Accepting asks for confirmation first, while declining below runs directly.
            bestaetige(R.string.ernennung_annehmen_frage, getString(R.string.ernennung_annehmen), false) {
                fuehreAus(gruppeId, getString(R.string.ernennung_angenommen)) {
                    kern.ernennungAnnehmen(gruppeId)
                }
            }
        }
        // Only accepting is blocked by a lock; declining stays possible.
        annehmen.isEnabled = sperre == null
        val ablehnen = knopf(getString(R.string.ernennung_ablehnen), Art.UMRISS) {
            fuehreAus(gruppeId, getString(R.string.ernennung_abgelehnt_meldung)) {
                kern.ernennungAblehnen(gruppeId)
            }
        }
        // Both a missing and a blank inviter name are replaced by the unknown-guardian text.
        val einladendText = einladender?.takeIf { it.isNotBlank() }
            ?: getString(R.string.gruppen_guardian_unbekannt)
        dazu(
            hinweiskarte(
                getString(R.string.ernennung_hinweis, einladendText),
                unter = knopfZeile(annehmen, ablehnen),
            ),
        )
    }

    // Mitglieder und Guardians sofort ohne Ernennungen zeigen; wer die Gruppe
    // verwaltet, lädt die Ernennungen nach und baut beide Abschnitte neu.
    val mitgliederzeilen = spalte()
    // Both containers stay in place inside the page, so a later reload swaps only their content
    // and keeps the section order.
    val guardianzeilen = spalte()
    // Members and guardians are rebuilt together because appointments affect both: open appointees
    // lose the appoint button, and the guardian section lists the appointments.
    fun fuelleMitgliederzeilen(ernennungen: List<Ernennung>) {
        mitgliederzeilen.removeAllViews()
        mitgliederzeilen.addView(mitgliederKarte(gruppe, wirksameNamen, ernennungen, eigeneKennung, sperre))
        guardianzeilen.removeAllViews()
        guardianzeilen.addView(gruppenGuardiansAbschnitt(gruppe, wirksameNamen, ernennungen, verwaltet, sperre))
    }
    // First render with no appointments, so until the reload every eligible guardian member shows
    // the appoint button.
    fuelleMitgliederzeilen(emptyList())
    if (verwaltet) {
        imHintergrund {
            val handlung = kern.ernennungen(gruppeId)
            imVordergrund {
                // Skips the refill if the page was left in the meantime; a rejected or offline
                // result keeps the first render.
                if (guardianzeilen.isAttachedToWindow && handlung is Handlung.Erledigt) {
                    fuelleMitgliederzeilen(handlung.wert)
                }
            }
        }
    }
    dazu(mitgliederzeilen)
    dazu(guardianzeilen)

    // The join code section needs a managed group whose name is already known.
    if (verwaltet && gruppe.name != null) {
        // Only whether a rename result was passed matters here; it is forwarded as a flag.
        dazu(beitrittscodeAbschnitt(gruppe, nachEntfernen, nachUmbenennen != null))
    }

    // Only a managing guardian gets the rename button, and it is disabled while the group is
    // locked.
    val umbenennen = if (verwaltet) knopf(getString(R.string.gruppe_umbenennen), Art.UMRISS) {
        umbenennenDialog(gruppe)
    }.also { it.isEnabled = sperre == null } else null

    // Leaving is offered only to an own member of a group that has not ended.
    val austreten = if (gruppe.isOwnMember && !gruppe.beendet) {
        knopf(getString(R.string.gruppe_austreten), Art.WARNUNG_UMRISS) {
            bestaetige(R.string.gruppe_austreten_frage, getString(R.string.gruppe_austreten), true) {
                fuehreAus(gruppeId, getString(R.string.gruppe_ausgetreten)) {
                    kern.austreten(gruppeId)
                }
            }
        }
    } else {
        null
    }

    val zumVerlauf = knopf(getString(R.string.gruppe_zum_verlauf), Art.UMRISS) {
        zeige(chatAnsicht(gruppeId), Tab.Chats)
    }

    // Löschen nur, wenn die Gruppe löschbar oder gesperrt ist; gesperrt
    // bleibt der Knopf sichtbar, aber deaktiviert.
    val loeschstand = kern.gruppeLoeschbarkeit(gruppeId)
    // Loeschbar gives an enabled button, Gesperrt the same button disabled, and every other state,
    // such as Spiegelung, no button at all.
    val loeschen = if (loeschstand == Loeschbarkeit.Loeschbar ||
        loeschstand == Loeschbarkeit.Gesperrt) {
        knopf(getString(R.string.gruppe_loeschen), Art.WARNUNG_UMRISS) {
            gruppeLoeschenBestaetigen(gruppe)
        }.also { it.isEnabled = loeschstand == Loeschbarkeit.Loeschbar }
    } else {
        null
    }

    dazu(knopfSpalte(umbenennen, zumVerlauf, austreten, loeschen), 16)

    // The explanation below the buttons matches the state: a lock note, or for Spiegelung the list
    // of affected children.
    if (loeschstand == Loeschbarkeit.Gesperrt) {
        dazu(untertitel(getString(R.string.gruppe_loeschen_gesperrt)), 8)
    } else if (loeschstand is Loeschbarkeit.Spiegelung) {
        // Each child id becomes its known name or the no-name text, joined by commas: one named
        // child and one unknown id give the name, a comma and the fallback.
        val namen = loeschstand.kindIds.joinToString(", ") { id ->
            kern.kind(id)?.name?.takeIf { it.isNotBlank() }
                ?: getString(R.string.kind_ohne_namen)
        }
        dazu(untertitel(getString(R.string.gruppe_loeschen_spiegelung, namen)), 12)
    }

    // Joins the marks that apply with " · "; a managing guardian who is not a member gets both,
    // and with none the empty text becomes null so no status line is shown.
    val statuszeile = listOfNotNull(
        if (gruppe.isOwnGroupGuardian) getString(R.string.gruppe_verwaltest) else null,
        if (!gruppe.isOwnMember) getString(R.string.gruppe_nicht_mitglied) else null,
    ).joinToString(" · ").takeIf { it.isNotEmpty() }
    // The back action opens the chat of this group, not the chat list.
    val ansicht = unterseite(
        gruppe.name ?: getString(R.string.gruppe),
        schicht,
        { zeige(chatAnsicht(gruppeId), Tab.Chats) },
        gruppenFeld(34, gruppe.beendet),
        statuszeile,
    )

    // A Handler on the main looper runs the polling callback on the UI thread, where the
    // attachment check can safely read the view.
    val live = Handler(Looper.getMainLooper())
    live.postDelayed(object : Runnable {
        override fun run() {
            // A detached page stops the loop without rescheduling, so a page replaced by a rebuilt
            // one no longer polls.
            if (!ansicht.isAttachedToWindow) return
            imHintergrund {
                // The update gets the page together with the group, delete state and names it was
                // built from.
                gruppenAnsichtAktualisieren(this@gruppenAnsicht, gruppeId, ansicht, gruppe, loeschstand, wirksameNamen)
            }
            // The next run is scheduled right after the update is handed off, not after it has
            // finished.
            live.postDelayed(this, 3000)
        }
    }, 3000)
    return ansicht
}

/** Bestätigung und Ausführung von „Gruppe löschen". */
private fun MainActivity.gruppeLoeschenBestaetigen(gruppe: ChatGroup) {
    // The confirmation is a full-screen Dialog in a light Material theme without an action bar.
    val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar)
    val loeschen = knopf(getString(R.string.loeschen), Art.WARNUNG) {
        // The dialog closes before deletion starts, so it is not left on screen while the call
        // runs.
        dialog.dismiss()
        imHintergrund { gruppeLoeschenBestaetigenLoeschen(this, gruppe) }
    }
    val abbrechen = knopf(getString(R.string.abbrechen), Art.UMRISS) { dialog.dismiss() }
    // Folgen zu Rolle und Beitrittscode nur für den Gruppen-Guardian einer Gruppe ohne aktive Mitglieder.
    val letzteGuardian = gruppe.isOwnGroupGuardian && gruppe.aktiveMitglieder.isEmpty()
    // listOfNotNull drops the role and code lines when letzteGuardian is false, giving five lines
    // instead of seven.
    val zeilen = listOfNotNull(
        getString(R.string.gruppe_loeschen_folge_verlauf),
        getString(R.string.gruppe_loeschen_folge_endgueltig),
        getString(R.string.gruppe_loeschen_folge_geraete),
        if (letzteGuardian) getString(R.string.gruppe_loeschen_folge_rolle) else null,
        getString(R.string.gruppe_loeschen_folge_andere),
        if (letzteGuardian) getString(R.string.gruppe_loeschen_folge_code) else null,
        getString(R.string.gruppe_loeschen_folge_galerie),
    )
    // The title falls back to the generic group text when the group has no name yet.
    val seite = bestaetigungsSeite(
        getString(R.string.gruppe_loeschen_titel, gruppe.name ?: getString(R.string.gruppe)),
        getString(R.string.gruppe_loeschen_wenn),
        zeilen,
        loeschen,
        abbrechen,
    )
    zeigeVoll(dialog, seite)
}

/** Ob sich zwischen zwei Ständen einer Gruppe etwas geändert hat, das die Detailansicht zeigt. */
internal fun standGeaendert(alt: ChatGroup, neu: ChatGroup): Boolean =
    alt.name != neu.name ||
        alt.groupGuardians != neu.groupGuardians ||
        alt.detailsRevision != neu.detailsRevision ||
        alt.serverDetailsRevision != neu.serverDetailsRevision ||
        alt.openAppointment != neu.openAppointment ||
        alt.isOwnGroupGuardian != neu.isOwnGroupGuardian ||
        alt.accessState != neu.accessState ||
        alt.aktiveMitglieder != neu.aktiveMitglieder ||
        alt.isOwnMember != neu.isOwnMember

/**
 * Die Mitgliederkarte mit den Aktionen je Mitglied. Für Mitglieder mit
 * offener Ernennung aus [ernennungen] entfällt der Ernennen-Knopf.
 */
private fun MainActivity.mitgliederKarte(
    gruppe: ChatGroup,
    namen: Gruppennamen,
    ernennungen: List<Ernennung>,
    eigeneKennung: String,
    gesperrt: String?,
): View {
    // Card with a heading; rows are added through karte.zeile and karte.dazu, and karte.karte is
    // the finished view.
    val karte = abschnittsKarte(getString(R.string.gruppe_mitglieder))

    // Tracks whether the empty-members note is needed.
    var hasActiveMembers = gruppe.aktiveMitglieder.isNotEmpty()
    if (gruppe.name == null || hasActiveMembers) {
        // Ids of appointees with an open appointment only; ernennenAktion hides the appoint button
        // for these members.
        val offeneGuardians = ernennungen.filter { it.offen }.map { it.appointeeIdentityId }.toSet()
        for (mitglied in gruppe.aktiveMitglieder) {
            val artText = getString(
                if (mitglied.memberKind == GroupMemberKind.Child) R.string.mitglied_kind else R.string.mitglied_guardian,
            )
            val rohname = namen.mitglied(mitglied)
            // The display name falls back to the member kind text when blank and is used for
            // buttons, confirmations and the letter field.
            val anzeige = rohname.ifBlank { artText }
            // Members of an ended group get neither a remove nor an appoint action.
            val entfernen = if (gruppe.beendet) null else mitgliedAktion(gruppe, mitglied, anzeige, eigeneKennung)
            val ernennenKnopf = if (gruppe.beendet) null else
                ernennenAktion(gruppe, mitglied, anzeige, eigeneKennung, offeneGuardians, gesperrt)
            // mitgliedZeile receives the raw name and applies its own fallback to the kind text.
            val zeilentext = mitgliedZeile(rohname, mitglied.memberKind)
            val buchstabenfeld = buchstabenFeld(anzeige, mitglied.memberId, 34)
            // Der Ernennen-Knopf steht eingerückt unter der Zeile.
            val aktionen = ernennenKnopf?.let {
                zeile().apply {
                    // Indents the appoint button by 46 dp so it sits below the row rather than
                    // beside the letter field.
                    setPadding(dp(46), 0, 0, dp(2))
                    addView(it)
                }
            }
            karte.zeile(zeilentext, buchstabenfeld, entfernen, aktionen)
        }
        // Set after the loop, so while the name is still null the empty note is suppressed and a
        // group without members shows an empty card.
        hasActiveMembers = true
    }
    if (!hasActiveMembers) {
        karte.dazu(untertitel(getString(R.string.gruppe_keine_mitglieder)))
    }
    return karte.karte
}

/**
 * Gruppen-Guardians mit Markierungen („du", nicht Mitglied) und, für den
 * Verwalter, Rollenaktionen: beim eigenen Eintrag Rolle abgeben, bei den
 * anderen absetzen. Darunter stehen für den Verwalter die Ernennungen.
 */
private fun MainActivity.gruppenGuardiansAbschnitt(
    gruppe: ChatGroup,
    namen: Gruppennamen,
    ernennungen: List<Ernennung>,
    verwaltet: Boolean,
    gesperrt: String?,
): View {
    val karte = abschnittsKarte(getString(R.string.gruppen_guardians))
    // The own identity is read again here and decides the "you" mark and which entry gets the
    // resign button.
    val eigeneKennung = kern.self().identityId

    // With no group guardians only the pending note is shown, and appointments are not listed even
    // for a managing user.
    if (gruppe.groupGuardians.isEmpty()) {
        karte.dazu(untertitel(getString(R.string.gruppen_guardians_ausstehend)))
        return karte.karte
    }

    // Ids of active members of guardian kind; a group guardian outside this set gets the
    // not-member mark.
    val stimmberechtigte = gruppe.aktiveMitglieder
        .filter { it.memberKind == GroupMemberKind.Guardian }
        .map { it.memberId }
        .toSet()
    for (guardian in gruppe.groupGuardians) {
        val name = namen.gruppenGuardian(guardian).ifBlank { getString(R.string.gruppen_guardian_unbekannt) }
        val marken = mutableListOf<String>()
        if (guardian.identityId == eigeneKennung) {
            marken += getString(R.string.gruppen_guardian_du)
        }
        if (guardian.identityId !in stimmberechtigte) {
            marken += getString(R.string.gruppen_guardian_nicht_mitglied)
        }
        // Marks follow the name after " · " and are greyed by one span from the end of the name to
        // the end of the text: a name with both marks becomes name · mark · mark, the tail muted.
        val titel = SpannableStringBuilder(name)
        if (marken.isNotEmpty()) {
            val anfang = titel.length
            titel.append(" · ").append(marken.joinToString(" · "))
            titel.setSpan(ForegroundColorSpan(Farbe.GEDAEMPFT), anfang, titel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Die eigene Rolle lässt sich nicht abgeben, solange man einziger Gruppen-Guardian ist.
        val (aktion, zusatz) = if (verwaltet) {
            if (guardian.identityId == eigeneKennung) {
                // all() is true only if every group guardian is the user; the list is not empty
                // here, so this means the user is the sole group guardian.
                val letzteGuardian = gruppe.groupGuardians.all { it.identityId == eigeneKennung }
                val abgeben = knopf(getString(R.string.rolle_abgeben), Art.WARNUNG_KLEIN) {
                    bestaetige(R.string.rolle_abgeben_frage, getString(R.string.rolle_abgeben), true) {
                        fuehreAus(gruppe.id, getString(R.string.rolle_abgegeben)) {
                            kern.rolleAbgeben(gruppe.id)
                        }
                    }
                }
                // Resigning needs another group guardian and no lock.
                abgeben.isEnabled = !letzteGuardian && gesperrt == null
                // The sole guardian gets an indented explanation under the row instead of a usable
                // button.
                val hinweis = if (letzteGuardian) {
                    untertitel(getString(R.string.rolle_abgeben_gesperrt)).apply {
                        setPadding(dp(46), 0, 0, dp(4))
                    }
                } else {
                    null
                }
                // Each branch yields the row action and an optional extra view placed under the
                // row.
                Pair<View?, View?>(abgeben, hinweis)
            } else {
                // Deposing another group guardian asks for confirmation with that guardian's name
                // and is disabled while locked.
                val absetzen = knopf(getString(R.string.gruppen_guardian_absetzen), Art.WARNUNG_KLEIN) {
                    bestaetige(R.string.gruppen_guardian_absetzen_frage,
                        getString(R.string.gruppen_guardian_absetzen), true, name) {
                        fuehreAus(gruppe.id, getString(R.string.gruppen_guardian_abgesetzt, name)) {
                            kern.gruppenGuardianAbsetzen(gruppe.id, guardian.identityId)
                        }
                    }
                }.also { it.isEnabled = gesperrt == null }
                Pair<View?, View?>(absetzen, null)
            }
        } else {
            Pair<View?, View?>(null, null)
        }
        karte.zeile(
            titel,
            buchstabenFeld(name, guardian.identityId, 34),
            aktion,
            zusatz,
        )
    }

    // Ernennungen nur für den Verwalter; Stände ohne eigenen Text entfallen.
    if (verwaltet) {
        for (ernennung in ernennungen) {
            // An appointee without a resolved name is shown with the guardian kind text.
            val name = namen.guardian(ernennung.appointeeIdentityId)
                ?: getString(R.string.mitglied_guardian)
            // Only the four known states get a row; any other state string skips the appointment
            // via continue.
            val marke = when (ernennung.state) {
                "Lapsed" -> R.string.ernennung_erloschen
                "Withdrawn" -> R.string.ernennung_zurueckgezogen
                "Open" -> R.string.ernennung_offen
                "Declined" -> R.string.ernennung_abgelehnt
                else -> continue
            }
            // Only open appointments can be withdrawn.
            val zurueckziehen = if (ernennung.offen) {
                knopf(getString(R.string.ernennung_zurueckziehen), Art.KLEIN) {
                    fuehreAus(gruppe.id, getString(R.string.ernennung_zurueckgezogen_meldung)) {
                        kern.ernennungZurueckziehen(ernennung.appointmentId)
                    }
                }
            } else {
                null
            }
            // Appointment rows are greyed and pass true to buchstabenFeld, unlike the guardian
            // rows above.
            karte.zeile(
                getString(marke, name),
                buchstabenFeld(name, ernennung.appointeeIdentityId, 34, true),
                zurueckziehen,
                farbe = Farbe.GEDAEMPFT,
            )
        }
    }
    return karte.karte
}

/**
 * Ernennen-Knopf für ein Guardian-Mitglied einer eigenen Gruppe, das weder
 * man selbst noch schon Gruppen-Guardian ist und keine offene Ernennung hat.
 */
private fun MainActivity.ernennenAktion(
    gruppe: ChatGroup,
    mitglied: GroupMember,
    name: String,
    eigeneKennung: String,
    offen: Set<String>,
    gesperrt: String?,
): View? {
    // No button unless the user manages the group and the member is another guardian without an
    // open appointment.
    if (!gruppe.isOwnGroupGuardian || mitglied.memberKind != GroupMemberKind.Guardian ||
        mitglied.memberId == eigeneKennung || mitglied.memberId in offen
    ) {
        return null
    }
    // A member who already is a group guardian cannot be appointed again.
    if (gruppe.groupGuardians.any { it.identityId == mitglied.memberId }) return null
    // With no group guardians yet there is no one to appoint from, so no button is offered.
    if (gruppe.groupGuardians.isEmpty()) return null
    // Appointing asks for confirmation with the member's name and is disabled while the group is
    // locked.
    return knopf(getString(R.string.ernennen), Art.KLEIN) {
        bestaetige(R.string.ernennen_frage, getString(R.string.ernennen), false, name) {
            fuehreAus(gruppe.id, getString(R.string.ernannt, name)) {
                kern.ernennen(gruppe.id, mitglied.memberId)
            }
        }
    }.also { it.isEnabled = gesperrt == null }
}

/** Dialog zum Umbenennen einer Gruppe; ein leerer Name wird abgewiesen. */
private fun MainActivity.umbenennenDialog(gruppe: ChatGroup) {
    // Prefilled with the current name, or empty while the name is still unknown.
    val feld = eingabe(getString(R.string.gruppenname), gruppe.name ?: "")
    // Places the cursor after the prefilled name.
    feld.setSelection(feld.text.length)
    modalblatt(
        getString(R.string.gruppe_umbenennen_titel),
        feldMitUeberschrift(getString(R.string.gruppenname), feld),
        getString(R.string.speichern),
    ) { blatt ->
        val name = feld.text.toString()
        // A name of only spaces counts as empty; the error shows on the field and the sheet stays
        // open.
        if (name.isBlank()) {
            feld.error = getString(R.string.gruppe_name_noetig)
            // Returning from the lambda before dismiss keeps the sheet open for correction.
            return@modalblatt
        }
        blatt.dismiss()
        // The sheet is closed first, then the rename runs in the background.
        imHintergrund { umbenennenDialogAusfuehren(this, gruppe, name) }
    }
    // Focus goes to the field so typing can start at once.
    feld.requestFocus()
}

/**
 * Aktion zu einem Mitglied: ein eigenes Kind herausnehmen oder, als
 * Gruppen-Guardian, ein anderes Mitglied entfernen.
 */
private fun MainActivity.mitgliedAktion(
    gruppe: ChatGroup,
    mitglied: GroupMember,
    name: String,
    eigeneKennung: String,
): View? {
    // A child known to kern.kind counts as the user's own; this check comes first, so such a child
    // gets "take out" even for a non-managing user and never "remove".
    if (mitglied.memberKind == GroupMemberKind.Child && kern.kind(mitglied.memberId) != null) {
        return knopf(getString(R.string.kind_herausnehmen), Art.WARNUNG_KLEIN) {
            bestaetige(R.string.kind_herausnehmen_frage, getString(R.string.kind_herausnehmen), true, name) {
                fuehreAus(gruppe.id, getString(R.string.kind_herausgenommen, name)) {
                    kern.kindHerausnehmen(gruppe.id, mitglied.memberId)
                }
            }
        }
    }
    val ichGuardian = mitglied.memberKind == GroupMemberKind.Guardian && mitglied.memberId == eigeneKennung
    if (ichGuardian) return null // eigener Austritt steht separat unten
    // Removing other members is reserved for a group guardian.
    if (!gruppe.isOwnGroupGuardian) return null
    return knopf(getString(R.string.mitglied_entfernen), Art.WARNUNG_KLEIN) {
        bestaetige(R.string.mitglied_entfernen_frage, getString(R.string.mitglied_entfernen), true, name) {
            // nachEntfernen = true is passed to the rebuilt detail page, which forwards it to the
            // join code section.
            fuehreAus(gruppe.id, getString(R.string.mitglied_entfernt, name), nachEntfernen = true) {
                kern.mitgliedEntfernen(gruppe.id, mitglied.memberKind, mitglied.memberId)
            }
        }
    }
}

/** Kern-Handlung im Hintergrund, danach Meldung und neu aufgebaute [gruppenAnsicht]. */
private fun MainActivity.fuehreAus(
    gruppeId: String,
    erfolg: String,
    nachEntfernen: Boolean = false,
    handlung: () -> Handlung<Unit>,
) {
    // The core call runs in the background; the result is handled only on the foreground.
    imHintergrund {
        val ausgang = handlung()
        imVordergrund {
            // Success shows the message and rebuilds the page with fresh data; a rejection shows
            // the core's message and keeps the page; offline shows the connection message.
            when (ausgang) {
                is Handlung.Erledigt -> {
                    melde(erfolg)
                    // The page is rebuilt from kern, so the effect of the action is visible at
                    // once.
                    zeige(gruppenAnsicht(gruppeId, nachEntfernen), Tab.Chats)
                }
                is Handlung.Abgelehnt -> melde(ausgang.meldung)
                Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
            }
        }
    }
}

/** Anzeigename mit Artzusatz; ist der Name leer, steht die Art an seiner Stelle. */
fun MainActivity.mitgliedZeile(name: String, art: GroupMemberKind): String {
    val artText = getString(
        if (art == GroupMemberKind.Child) R.string.mitglied_kind else R.string.mitglied_guardian,
    )
    val anzeige = name.ifBlank { artText }
    // A blank name for a child yields the child text twice around " · "; a named guardian yields
    // the name, " · " and the guardian text.
    return "$anzeige · $artText"
}

/**
 * Eine datierte Verlaufszeile zu einem Gruppenereignis; `null` bei
 * unbekannter Ereignisart oder unvollständiger Guardian-Umbenennung.
 */
fun MainActivity.ereignisZeile(ereignis: GroupHistoryEvent): String? {
    // A blank display name is replaced by the text for the member's kind.
    val name = ereignis.displayName.ifBlank {
        getString(if (ereignis.memberKind == GroupMemberKind.Child) R.string.mitglied_kind else R.string.mitglied_guardian)
    }
    // A missing or blank actor falls back to the generic group guardian text.
    val akteur = ereignis.actorDisplayName?.takeIf { it.isNotBlank() }
        ?: getString(R.string.ereignis_gruppen_guardian)
    // Unknown kinds give null and thus no row; a rename without newName uses an empty string,
    // while a guardian rename missing either name is dropped.
    val satz = when (ereignis.kind) {
        "MemberJoined" ->
            getString(R.string.ereignis_beitritt, name)
        "MemberLeft" ->
            getString(R.string.ereignis_gegangen, name)
        "MemberRemoved" ->
            getString(R.string.ereignis_entfernt, akteur, name)
        "MemberLeftNest" ->
            getString(R.string.ereignis_nest_verlassen, name)
        "GroupRenamed" ->
            getString(R.string.ereignis_umbenannt, akteur, ereignis.newName ?: "")
        "GuardianRenamed" ->
            // Ohne alten oder neuen Namen entfällt die Zeile.
            if (ereignis.newName.isNullOrBlank() || ereignis.displayName.isBlank()) null
            else getString(R.string.ereignis_guardian_umbenannt, ereignis.displayName, ereignis.newName)
        "GroupGuardianAdded" ->
            getString(R.string.ereignis_gruppen_guardian_hinzu, name)
        "GroupGuardianResigned" ->
            getString(R.string.ereignis_gruppen_guardian_abgegeben, name)
        "GroupGuardianDeposed" ->
            getString(R.string.ereignis_gruppen_guardian_abgesetzt, akteur, name)
        else -> null
    }
    // Appends the time in the default locale's short date and time format; Date takes occurredAt
    // as milliseconds since the epoch.
    return satz?.let {
        "$it · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ereignis.occurredAt))}"
    }
}

/**
 * Listenzeile einer Gruppe für die Chatliste. Eine offene Ernennung wird
 * statt der Chatvorschau hervorgehoben angezeigt.
 */
fun MainActivity.gruppenEintrag(gruppe: ChatGroup, zaehler: Int = 0): View {
    // An open appointment counts as an invitation only for a user who is not yet group guardian of
    // a group that has not ended.
    val eingeladen = gruppe.openAppointment != null &&
        !gruppe.isOwnGroupGuardian && !gruppe.beendet
    // The first matching case wins: pending transfer, then ended, then invitation, then the chat
    // preview, or an empty text when there is no chat.
    val vorschauText = when {
        gruppe.name == null -> getString(R.string.gruppe_uebertragung_ausstehend)
        gruppe.beendet -> getString(R.string.gruppe_beendet_liste)
        eingeladen -> getString(R.string.chatliste_ernennung)
        else -> kern.chat(gruppe.id)?.let { vorschau(it) } ?: ""
    }
    // The preview is drawn in the accent color only for an invitation; tapping the row opens the
    // group's chat.
    return listenKarte(
        gruppenFeld(beendet = gruppe.beendet),
        gruppe.name ?: getString(R.string.gruppe),
        vorschauText,
        if (eingeladen) Farbe.AKZENT else Farbe.GEDAEMPFT,
        neu = zaehler,
    ) { zeige(chatAnsicht(gruppe.id), Tab.Chats) }
}
