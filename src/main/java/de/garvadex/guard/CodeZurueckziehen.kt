package de.garvadex.guard

import de.garvadex.core.Handlung
import de.garvadex.core.daten.OffenerCode

/**
 * Der Onlinegang des Zurückziehens. Eine Ablehnung wird gemeldet, die
 * Liste der offenen Codes danach in jedem Fall neu gezeigt.
 */
suspend fun codeZurueckziehen(activity: MainActivity, code: OffenerCode) {
    val handlung = activity.kern.guardiancodeZurueckziehen(code)
    activity.imVordergrund {
        if (handlung is Handlung.Abgelehnt) activity.melde(handlung.meldung)
        // Redrawn in every case; only a rejection also gets a message.
        activity.zeige(activity.offeneCodesAnsicht(), Tab.Kinder)
    }
}
