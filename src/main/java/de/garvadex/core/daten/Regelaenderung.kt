/*
 * Turns one rule change, carried as a field name and text value, into an updated copy of Rules;
 * the companion factories build the matching name/text pairs that anwenden parses back.
 */
package de.garvadex.core.daten

/** Aenderung einer einzelnen Regel: Feldname und neuer Wert als Text. */
data class Regelaenderung(val feld: String, val wert: String) {
    /**
     * Booleans parse via toBoolean, so any text other than "true" (ignoring case) gives false;
     * enum values use valueOf, which throws on an unknown name, as does an unknown feld.
     */
    fun anwenden(rules: Rules): Rules = when (feld) {
        "SaveToDevice" -> rules.copy(saveToDevice = wert.toBoolean())
        "ReadAlong" -> rules.copy(readAlong = wert.toBoolean())
        "MediaControl" -> rules.copy(mediaControl = wert.toBoolean())
        "SendImagesAndVideos" -> rules.copy(sendImagesAndVideos = SendMedia.valueOf(wert))
        "SendVoice" -> rules.copy(sendVoice = SendVoice.valueOf(wert))
        else -> throw IllegalArgumentException("Keine Freigabestufe: $feld")
    }

    /**
     * Each factory writes the same field name and text form that anwenden expects.
     */
    companion object {
        fun mitlesen(wert: Boolean) = Regelaenderung("ReadAlong", wert.toString())
        fun medienkontrolle(wert: Boolean) = Regelaenderung("MediaControl", wert.toString())
        fun bilderUndVideos(wert: SendMedia) = Regelaenderung("SendImagesAndVideos", wert.name)
        fun sprachnachrichten(wert: SendVoice) = Regelaenderung("SendVoice", wert.name)
        fun speichern(wert: Boolean) = Regelaenderung("SaveToDevice", wert.toString())
    }
}
