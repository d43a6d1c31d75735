/*
 * Builds the settings tab of MainActivity and the screens of the in-app update flow. einstellungen
 * assembles a profile card, an end-to-end note and versionsBlock, which renders the current
 * updateStand with its buttons. aktualisierenStarten leads either to the permission page
 * (freigabeAnsicht) or to the download page (ladeAnsicht). starteLaden runs ApkLader in the
 * background, writes throttled progress into the offer TextView and hands a checked file to
 * ApkInstaller. One LinearLayout holds the buttons for every download step, and each step clears
 * it before adding its own buttons.
 */
package de.garvadex.guard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.ApkInstaller
import de.garvadex.core.ApkLader
import de.garvadex.core.AppRelease
import de.garvadex.core.Handlung
import de.garvadex.core.Systemfreigabe
import de.garvadex.core.UpdateStand
import de.garvadex.core.groesseAnzeige

/** Reiter Einstellungen: Anzeigename, Hinweis zur Ende-zu-Ende-Verschlüsselung und Versionsstand. */
internal fun MainActivity.einstellungen(): View {
  // This is a snapshot taken when the page is built. The shown name and the value passed to the
  // sheet only change when the tab is rebuilt, as anzeigenameAendern does through oeffneTab.
  val self = kern.self()

  val seite = spalte()

  // --- Profil ---
  val profil = karte(14)
  profil.addView(feldueberschrift(getString(R.string.anzeigename)))
  val topZeile = zeile()
  // Width 0 with weight 1 gives the name all the remaining width, which keeps the small button at
  // the end of the row.
  topZeile.addView(kartentitel(self.displayName), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
  topZeile.addView(
      knopf(getString(R.string.anzeigename_aendern), Art.KLEIN) { anzeigenameAendern(self.displayName) })
  profil.addView(topZeile, mitOben(2))
  seite.addView(profil)

  // --- Ende-zu-Ende ---
  val e2e = karte(14)
  // TOP gravity with the 1 dp top margin below lines the icon up with the title instead of
  // centring it against a multi-line text.
  val zeile = zeile().apply { gravity = Gravity.TOP }
  zeile.addView(
      symbol(R.drawable.symbol_verified_user, Farbe.ERFOLG, 20),
      LinearLayout.LayoutParams(dp(20), dp(20)).apply { topMargin = dp(1); marginEnd = dp(12) })
  val texte = spalte()
  texte.addView(kartentitel(getString(R.string.e2e_titel), 15.5f))
  texte.addView(untertitel(getString(R.string.e2e_text)), mitOben(2))
  zeile.addView(texte, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
  e2e.addView(zeile)
  seite.addView(mitAbstand(e2e))

  // --- Versionsstand ---
  seite.addView(mitAbstand(versionsBlock(), 16))

  return tabSeite(getString(R.string.einstellungen), seite)
}

/** Sheet zum Ändern des Anzeigenamens; die Änderung läuft im Hintergrund über den Kern. */
private fun MainActivity.anzeigenameAendern(bisher: String) {
  val feld = eingabe(getString(R.string.anzeigename), bisher).apply {
    // Puts the cursor after the prefilled name, so typing appends instead of inserting at the
    // start.
    setSelection(text.length)
  }
  modalblatt(
      getString(R.string.anzeigename_aendern),
      feldMitUeberschrift(getString(R.string.anzeigename), feld),
      getString(R.string.speichern),
  ) {
    it.dismiss()
    // The text is read when Save is pressed, not when the sheet opens.
    val neu = feld.text.toString()
    // The kern call runs off the UI thread. Only the result handling goes back to the foreground.
    imHintergrund {
      val handlung = kern.anzeigenameAendern(neu)
      imVordergrund {
        // A rejection shows its message. The tab is reopened in either case, which reads
        // kern.self() again and so shows the current name.
        if (handlung is Handlung.Abgelehnt) melde(handlung.meldung)
        oeffneTab(Tab.Einstellungen)
      }
    }
  }
  feld.requestFocus()
}

/** Basisadresse des Update-Servers aus der Einstellung „updates“. */
internal fun Context.updateHost(): String =
  getSharedPreferences("garvadex", Context.MODE_PRIVATE).getString("updates", null) ?: "https://updates.example"

/** Installierte Version, Update-Stand und Knöpfe zum Aktualisieren und erneuten Prüfen. */
private fun MainActivity.versionsBlock(): View {
  val aktuell = installierteApp()
  val block = karte(16)
  block.addView(
      kartentitel(getString(R.string.version_installiert, aktuell.versionName, aktuell.versionCode),
          16.5f))

  // When no check result exists yet (null), only the title and the buttons below appear, with no
  // status field.
  when (val stand = updateStand) {
    null -> {}
    is UpdateStand.UpToDate -> zustandsfeld(
      getString(R.string.zustand_aktuell), Zustand.AKTUELL).let { block.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
}

    is UpdateStand.NoBuildPublished -> zustandsfeld(getString(R.string.zustand_kein_build), Zustand.NEUTRAL)
      .let { block.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
}

    is UpdateStand.Unreachable -> zustandsfeld(getString(R.string.zustand_nicht_pruefbar), Zustand.NEUTRAL)
      .let { block.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
}

    is UpdateStand.UpdateAvailable -> {
      val hinweis = zustandsfeld(
        getString(R.string.zustand_update, stand.release.versionName, stand.release.versionCode),
        Zustand.NEUTRAL)
      block.addView(hinweis, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
      // On such devices no update button is offered, so aktualisierenStarten cannot be reached
      // from here.
      if (Systemfreigabe.geraetVerbietet(this)) {
        // Das Gerät verbietet die Installation: statt des Knopfs steht eine Erklärung da.
        block.addView(fliesstext(getString(R.string.geraet_verbietet), groesse = 14.5f), mitOben(10))
      } else {
        block.addView(
          breit(knopf(getString(R.string.jetzt_aktualisieren)) { aktualisierenStarten(stand.release) }),
          mitOben(12),
        )
      }
    }
  }

  block.addView(
      breit(
          knopf(getString(R.string.erneut_pruefen), Art.UMRISS) {
            // The rebuild is skipped if the user has switched tabs meanwhile, so a late check
            // result does not pull them back to this page.
            pruefeVersion { if (aktiverTab == Tab.Einstellungen) oeffneTab(Tab.Einstellungen) }
          }),
      mitOben(if (updateStand is UpdateStand.UpdateAvailable) 8 else 12),
  )

  // Hinweis zum fehlenden Store-Eintrag.
  val kein = untertitel(getString(R.string.kein_store))
  block.addView(kein, mitOben(10))
  return block
}

/** Startet die Aktualisierung; fehlt die Installationsfreigabe, wird zuerst danach gefragt. */
fun MainActivity.aktualisierenStarten(release: AppRelease) {
  // Without the install permission the download page is not shown; the explanation page comes
  // first.
  if (!Systemfreigabe.erteilt(this)) {
    zeige(freigabeAnsicht(release), Tab.Einstellungen)
    return
  }
  zeige(ladeAnsicht(release), Tab.Einstellungen)
}

/** Unterseite für die Schritte der Aktualisierung. */
private fun MainActivity.aktualisierungsSeite(
    titel: String,
    inhalt: LinearLayout,
    unten: View,
): View = unterseite(titel, inhalt, unten = unten)

private fun MainActivity.freigabeAnsicht(release: AppRelease): View {
  val inhalt = spalte()
  val erklaerung = karte(16)
  erklaerung.addView(fliesstext(getString(R.string.freigabe_erklaerung)))
  erklaerung.addView(fliesstext(getString(R.string.freigabe_nur_garvadex)), mitOben(10))
  inhalt.addView(erklaerung)
  val unten = knopfSpalte(
      knopf(getString(R.string.freigabe_oeffnen)) {
        // Nach der Rückkehr aus den Systemeinstellungen wird die Freigabe erneut geprüft.
        nachRueckkehr = {
          if (Systemfreigabe.erteilt(this)) zeige(ladeAnsicht(release), Tab.Einstellungen)
          else zeige(freigabeFehlt(), Tab.Einstellungen)
        }
        // nachRueckkehr is set before the system settings open, so it is in place when the
        // activity returns. The closure keeps the release for the follow-up page.
        startActivity(Systemfreigabe.einstellung(this))
      },
      knopf(getString(R.string.abbrechen), Art.UMRISS) { oeffneTab(Tab.Einstellungen) },
  )
  return aktualisierungsSeite(getString(R.string.freigabe_titel), inhalt, unten)
}

private fun MainActivity.freigabeFehlt(): View {
  val inhalt = spalte()
  inhalt.addView(hinweiskarte(getString(R.string.freigabe_fehlt)))
  return aktualisierungsSeite(getString(R.string.freigabe_titel), inhalt,
      breit(knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Einstellungen) }))
}

private fun MainActivity.ladeAnsicht(release: AppRelease): View {
  val inhalt = spalte()
  val angebot = fliesstext(getString(R.string.lade_angebot,
      release.versionName, release.versionCode, groesseAnzeige(release.sizeBytes)))
  val unten = spalte()
  // The button row is built here so that the Load button can pass the offer text and the button
  // container on to starteLaden, which reuses both.
  fun zeigeStart() {
    unten.removeAllViews()
    unten.addView(
        knopfSpalte(
            knopf(getString(R.string.laden)) { starteLaden(release, angebot, unten) },
            knopf(getString(R.string.abbrechen), Art.UMRISS) { oeffneTab(Tab.Einstellungen) },
        ),
    )
  }
  zeigeStart()
  inhalt.addView(karte(16).apply { addView(angebot) })
  return aktualisierungsSeite(getString(R.string.jetzt_aktualisieren), inhalt, unten)
}

private fun MainActivity.starteLaden(release: AppRelease, stand: TextView, aktionen: LinearLayout) {
  // aktiverLader keeps the running loader reachable from other activity code. It is reset to null
  // once lade returns, whatever the result.
  val lader = ApkLader(ApkLader.verzeichnis(this))
  aktiverLader = lader
  aktionen.removeAllViews()
  aktionen.addView(
      breit(
          knopf(getString(R.string.abbrechen), Art.UMRISS) { lader.abgebrochen = true }),
  )

  imHintergrund {
    // Starting at 0 lets the first callback through. For callbacks at 1000, 1100 and 1300 ms, the
    // first and third are posted and 1100 is dropped (100 ≤ 250).
    var letzteZeit = 0L
    val ergebnis = lader.lade(release) { gelesen, gesamt ->
      // Fortschritt höchstens alle 250 ms auf die Hauptschicht schicken.
      val jetzt = System.currentTimeMillis()
      if (jetzt - letzteZeit > 250) {
        letzteZeit = jetzt
        // The callback runs on the background thread, so the view is only touched through
        // runOnUiThread.
        runOnUiThread {
          stand.text = getString(R.string.lade_fortschritt, groesseAnzeige(gelesen), groesseAnzeige(gesamt))
        }
      }
    }
    aktiverLader = null
    imVordergrund {
      when (ergebnis) {
        is ApkLader.Ergebnis.Geprueft -> {
          stand.text = getString(R.string.lade_geprueft)
          aktionen.removeAllViews()
          // The buttons are removed while the installer runs. Its message may arrive off the UI
          // thread, so it is posted back and shown together with the retry buttons.
          ApkInstaller(applicationContext).installiere(ergebnis.datei) { meldung ->
            runOnUiThread {
              zeigeErneut(stand, aktionen, release, getString(R.string.install_meldung, meldung))
            }
          }
        }

        is ApkLader.Ergebnis.Abgebrochen ->
          zeigeErneut(stand, aktionen, release, getString(R.string.lade_abgebrochen))

        is ApkLader.Ergebnis.Fehlgeschlagen ->
          zeigeErneut(
              stand,
              aktionen,
              release,
              if (ergebnis.pruefsummeFalsch) getString(R.string.lade_pruefsumme_falsch)
              else getString(R.string.lade_fehler, ergebnis.meldung),
          )
      }
    }
  }
}

/**
 * Shows a result text and offers a retry. The retry calls starteLaden again with the same views,
 * which creates a fresh ApkLader each time.
 */
private fun MainActivity.zeigeErneut(
    stand: TextView,
    aktionen: LinearLayout,
    release: AppRelease,
    text: String,
) {
  stand.text = text
  aktionen.removeAllViews()
  aktionen.addView(
      knopfSpalte(
          knopf(getString(R.string.erneut_versuchen)) { starteLaden(release, stand, aktionen) },
          knopf(getString(R.string.abbrechen), Art.UMRISS) { oeffneTab(Tab.Einstellungen) },
      ),
  )
}
