package de.garvadex.guard

/**
 * Die Farbpalette der App, alle Farben fest als ARGB-Ganzzahlen.
 */
object Farbe {
    /**
     * Kotlin types hex literals with a high bit set as Long; toInt keeps the same 32 ARGB bits as
     * a negative Int.
     */
    val AKZENT = 0xFF1F6392.toInt()
    val AUF_AKZENT = 0xFFFFFFFF.toInt()      // Schrift auf dem Akzent
    val AKZENT_GRUND = 0xFFE8F3FB.toInt()
    val GRUND = 0xFFF6F8FA.toInt()
    val KARTE = 0xFFFFFFFF.toInt()           // Kartenfläche
    val TEXT = 0xFF10344E.toInt()
    val GEDAEMPFT = 0xFF3D5F79.toInt()
    val FLIESSTEXT = 0xFF2A4A63.toInt()
    val NEUTRAL = 0xFFEDEFF2.toInt()
    val WANNE = 0xFFEEF2F5.toInt()
    val PILLE = 0xFFF1F4F7.toInt()
    val ERFOLG = 0xFF2E7D4F.toInt()
    val ERFOLG_GRUND = 0xFFE9F3EC.toInt()
    val HINWEIS_GRUND = 0xFFFFF6E6.toInt()
    val HINWEIS_TEXT = 0xFF7A4A08.toInt()    // Text in Hinweisfeldern
    val WARNUNG = 0xFFC74E24.toInt()
    val WARNUNG_TEXT = 0xFF8A3517.toInt()
    val WARNUNG_GRUND = 0xFFFFF1EA.toInt()
    val FEHLER = 0xFFB00020.toInt()
    val WARTEND_GRUPPE = 0xFFEDF4FA.toInt()

    /**
     * An alpha byte below 0x80 fits an Int as written, so no toInt is needed here.
     */
    val RAND = 0x1410344E               // Textfarbe bei etwa 8 % Deckung
    val RAND_ZEILE = 0x1210344E         // Textfarbe bei etwa 7 % Deckung
    /** Akzentfarbe bei etwa 35 % Deckung. */
    val AKZENT_UMRISS = 0x591F6392
    /** Warnfarbe bei etwa 42 % Deckung. */
    val WARNUNG_UMRISS = 0x6BC74E24
    /** Akzent-Grundton bei etwa 35 % Deckung. */
    val AUF_DUNKEL_UMRISS = 0x59E8F3FB
    /** Textfarbe bei etwa 6 % Deckung. */
    val SCHATTEN = 0x0F10344E
    /**
     * In buchstabe, widening to Long before abs matters: abs of Int.MIN_VALUE stays negative and
     * would give a negative index.
     */
    private val BUCHSTABEN = intArrayOf(
        0xFF8A3517.toInt(), 0xFF5A4229.toInt(), 0xFF1E5C39.toInt(),
        0xFF15619E.toInt(), 0xFF4A2A8C.toInt(), 0xFFA3103F.toInt(),
    )

    /** Feste Farbe je Kennung, stabil aus dem Hashcode der Kennung abgeleitet. */
    fun buchstabe(kennung: String): Int =
        BUCHSTABEN[(kotlin.math.abs(kennung.hashCode().toLong()) % BUCHSTABEN.size).toInt()]
}
