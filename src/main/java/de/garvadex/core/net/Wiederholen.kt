package de.garvadex.core.net

/**
 * Übersetzt das Ergebnis eines Transportaufrufs in die Sprache der Warteschlange:
 * endgültig (erledigt) oder zu wiederholen.
 *
 * Ablehnungen mit 4xx gelten als erledigt, außer 409 (Konflikt), der wie ein
 * nicht erreichbarer Dienst wiederholt wird.
 */
fun auftragsausgang(ergebnis: ApiErgebnis<*>): Auftragsausgang = when (ergebnis) {
    is ApiErgebnis.Erfolg -> Auftragsausgang.Erledigt
    is ApiErgebnis.Abgelehnt ->
        if (ergebnis.status in 400..499 && ergebnis.status != 409) Auftragsausgang.Erledigt else Auftragsausgang.Wiederholen
    is ApiErgebnis.NichtErreichbar -> Auftragsausgang.Wiederholen
}
