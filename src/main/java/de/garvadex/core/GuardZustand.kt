package de.garvadex.core

import de.garvadex.core.daten.GuardianSelf

/** Der Zustand des Guard-Kerns. */
sealed interface GuardZustand {
    /**
     * No Kennung is present, unlike in Bereit.
     */
    data object KeineKennung : GuardZustand

    /** Eine Kennung liegt vor. */
    data class Bereit(val self: GuardianSelf) : GuardZustand

    /** Ein Wiederherstellungscode liegt offen vor. */
    data class WiederherstellungscodeOffen(val code: String) : GuardZustand
}
