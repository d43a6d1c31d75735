package de.garvadex.core.net

/**
 * Ein eingegangener Umschlag aus dem Posteingang, reduziert auf die Felder, die verarbeitet werden.
 */
class Umschlag(
    val id: String,
    val gruppe: String,
    /** Art des Payloads, wie sie der Umschlag angibt. */
    val art: String,
    /** Der noch verschlüsselte MLS-Inhalt. */
    val payload: ByteArray,
    /** Vom Client deklarierte Sorte des Beitrags; null, wenn keine angegeben ist. */
    val zweck: String? = null,
    /** Laufende Nummer in der Gruppe; 0 = unbekannt. */
    val sequence: Long = 0,
    /** Laufende Nummer des Items im Beitrag; 0 = unbekannt bzw. ein einzelner. */
    val itemIndex: Int = 0,
    /** Annahmezeitpunkt (ms); 0 = unbekannt. */
    val angenommenAt: Long = 0,
    /** Stand-Revision, die der Dienst zum Umschlag mitliefert; null, wenn keine vorliegt. */
    val standsRevision: Long? = null,
)
