/*
 * Builds and shows a child's device page, with data gathered in an imHintergrund block and views
 * built only in the nested imVordergrund block. The background step loads the child, the device of
 * its first profile, that device's reported info, the release feed and all profiles paired on that
 * device. geraeteSeite then stacks a version card and a profile card inside unterseite. A missing
 * child or device leads back to the Kinder tab instead.
 */
package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.ReleaseAbruf
import de.garvadex.core.Versionspruefung
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildDeviceInfo
import de.garvadex.core.daten.ChildProfileRef
import java.text.DateFormat
import java.util.Date

/** Geräteseite je Kind: gemeldete Version, Zeitpunkt der Meldung, Abgleich mit dem Release-Feed,
 *  Liste der auf dem Gerät gekoppelten Profile. Zurück führt zur Kindansicht im Abschnitt Gerät. */
fun MainActivity.oeffneGeraeteSeite(kindId: String) {
    imHintergrund {
        val kind = kern.kind(kindId)
        // Only the first profile's deviceId is used, so a child without profiles gets null here
        // and no device page.
        val geraet = kind?.profiles?.firstOrNull()?.deviceId
        val info = geraet?.let { kern.geraeteInfo(it) }
        // The feed is fetched only when a report exists, because the comparison below needs
        // info.versionCode.
        val veroeffentlicht = if (info != null)
            Versionspruefung(updateHost(), "child").abrufen() else null
        val profile = if (geraet != null) kern.profileAufGeraet(geraet) else emptyList()
        imVordergrund {
            if (kind != null && geraet != null) {
                zeige(geraeteSeite(this@oeffneGeraeteSeite, kind, info, veroeffentlicht, profile), Tab.Kinder)
            } else {
                oeffneTab(Tab.Kinder)
            }
        }
    }
}

private fun geraeteSeite(
    m: MainActivity,
    kind: Child,
    info: ChildDeviceInfo?,
    veroeffentlicht: ReleaseAbruf?,
    profile: List<Pair<Child, ChildProfileRef>>,
): View {
    // The same lambda serves the page's back handler and the bottom button, so both lead to the
    // child view at Abschnitt.Geraet.
    val zurueck: () -> Unit = { m.zeige(m.kindAnsicht(kind.id, Abschnitt.Geraet), Tab.Kinder) }
    val inhalt = m.spalte()

    val karte = m.karte(14)

    // Zustandsfeld mit Abstand nach oben an die Versionskarte anhängen
    fun zustand(text: String, art: Zustand) {
        karte.addView(
            m.zustandsfeld(text, art),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = m.dp(10) },
        )
    }

    // Without a report the card shows only this subtitle and no state field.
    if (info == null) {
        karte.addView(m.untertitel(m.getString(R.string.geraet_keine_meldung)))
    } else {
        karte.addView(m.kartentitel(m.getString(R.string.gemeldete_version,
            info.versionName, info.versionCode), 16.5f))
        val alter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(info.reportedAt))
        karte.addView(m.untertitel(m.getString(R.string.gemeldet_am, alter)), m.mitOben(2))
        // Any result other than Veroeffentlicht gives the neutral "comparison impossible" state.
        when (veroeffentlicht) {
            is ReleaseAbruf.Veroeffentlicht -> {
                // Reported code 41 against published 42 is outdated and adds a hint with the
                // child's name, while 42 or higher counts as current.
                val aktuell = info.versionCode >= veroeffentlicht.release.versionCode
                if (aktuell) zustand(m.getString(R.string.geraet_aktuell), Zustand.AKTUELL)
                else {
                    zustand(m.getString(R.string.geraet_veraltet_zustand), Zustand.VERALTET)
                    karte.addView(m.untertitel(m.getString(R.string.geraet_veraltet_weg, kind.name)),
                        m.mitOben(8))
                }
            }
            else -> zustand(m.getString(R.string.geraet_vergleich_unmoeglich), Zustand.NEUTRAL)
        }
    }
    inhalt.addView(karte)

    val profilKarte = m.karte(14)
    profilKarte.addView(
        m.kartentitel(m.getString(R.string.profile_auf_geraet), 15f)
            .also { it.setPadding(0, 0, 0, m.dp(4)) })
    // With an empty list the card shows only its title.
    for ((kindAufGeraet, profil) in profile) {
        profilKarte.addView(
            m.text(kindAufGeraet.name, m.schriften.regular, 15f, Farbe.TEXT, 1.35f),
            m.mitOben(6),
        )
        profilKarte.addView(m.metazeile(m.getString(R.string.profil_gekoppelt_seit,
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(profil.pairedAt)))))
    }
    inhalt.addView(m.mitAbstand(profilKarte))

    return m.unterseite(
        m.getString(R.string.geraeteseite_titel, kind.name), inhalt, zurueck,
        unten = m.breit(m.knopf(m.getString(R.string.zurueck), Art.UMRISS) { zurueck() }),
    )
}
