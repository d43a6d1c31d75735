package de.garvadex.core

import de.garvadex.core.net.ApiErgebnis
import java.net.URLEncoder

/** Zieht den Beitrittscode der Gruppe beim Dienst zurück und vergisst ihn auf diesem Gerät. */
fun GuardKern.beitrittscodeZurueckziehen(gruppeId: String, codeHash: String): Handlung<Unit> {
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    // A code the service no longer knows (404) counts as withdrawn.
    when (val r = api.delete("/chat-groups/$gruppeId/join-code?codeHash=${URLEncoder.encode(codeHash, "UTF-8")}")) {
        is ApiErgebnis.Abgelehnt -> if (r.status != 404) return Handlung.Abgelehnt(r.meldung)
        is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
        is ApiErgebnis.Erfolg -> Unit
    }
    ablage.beitritt.verwirfBeitrittscode(gruppeId)
    return Handlung.Erledigt(Unit)
}
