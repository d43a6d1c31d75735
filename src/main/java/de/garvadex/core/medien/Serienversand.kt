package de.garvadex.core.medien

import de.garvadex.core.Handlung

/**
 * Versendet eine Liste von Dateien einzeln hintereinander – und bricht ab,
 * sobald ein Versand scheitert.
 */
object Serienversand {

    /** Was mit einer einzelnen Datei der Liste geschehen ist. */
    sealed interface Ausgang {
        /** Angekommen. */
        data object Gesendet : Ausgang

        /** Der Versand wurde abgewiesen; ohne Verbindung bleibt die Meldung leer. */
        data class Abgewiesen(val meldung: String) : Ausgang

        /** Kam gar nicht erst zum Versuch: abgebrochen oder eine Datei vorher ist gescheitert. */
        data object NichtVersucht : Ausgang

        /** Bei der Aufbereitung abgelehnt und daher übersprungen. */
        data class Uebersprungen(val grund: Aufbereitung.Grund) : Ausgang
    }

    /** Das Ergebnis eines ganzen Serienversands: zu jeder Datei ihr Ausgang, in der Eingangsreihenfolge. */
    class Ergebnis<T>(val ausgaenge: List<Pair<T, Ausgang>>) {

        /** Sind alle Dateien angekommen? */
        val alleGesendet: Boolean
            get() = ausgaenge.all { it.second is Ausgang.Gesendet }

        /** Die Dateien, die nicht gesendet wurden. */
        val nichtGesendet: List<T>
            get() = ausgaenge
                .filter { it.second !is Ausgang.Gesendet }
                .map { it.first }

        /** Die Meldung der ersten Abweisung, sonst null. */
        val abweisung: String?
            get() = ausgaenge.firstNotNullOfOrNull { (it.second as? Ausgang.Abgewiesen)?.meldung }
    }

    /**
     * Versendet die Dateien in Reihenfolge und bricht ab, sobald [weiter] nicht mehr gilt oder ein
     * Versand endgültig scheitert.
     *
     * @param dateien  die zu sendenden Dateien, in der Eingangsreihenfolge
     * @param aufbereiten  bereitet eine Datei für den Versand auf
     * @param senden  sendet eine aufbereitete Datei
     * @param weiter  ob weiter gesendet werden darf
     * @param fortschritt  meldet die laufende Nummer der aktuellen Datei und die Gesamtzahl
     */
    fun <T> sende(
        dateien: List<T>,
        aufbereiten: (T) -> Aufbereitung.Ergebnis,
        senden: (T, Medienangaben) -> Handlung<*>,
        weiter: () -> Boolean,
        fortschritt: (gesendet: Int, gesamt: Int) -> Unit = { _, _ -> },
    ): Ergebnis<T> {
        // Sized to the input. Every file gets exactly one entry, so the results always match
        // dateien in length and order.
        val ausgaenge = ArrayList<Pair<T, Ausgang>>(dateien.size)
        var abgebrochen = false

        for ((index, datei) in dateien.withIndex()) {
            // Once abgebrochen is set, weiter() is not asked again. With 5 files and the 2nd
            // rejected, files 3 to 5 become NichtVersucht.
            if (abgebrochen || !weiter()) {
                ausgaenge += datei to Ausgang.NichtVersucht
                abgebrochen = true
                continue
            }

            // Numbering starts at 1, so the 3rd of 5 files reports (3, 5). Files that are never
            // attempted report nothing.
            fortschritt(index + 1, dateien.size)
            val aufbereitet = try {
                aufbereiten(datei)
            } catch (e: Throwable) {
                // Any Throwable from aufbereiten, Errors included, only skips this file as
                // Unlesbar and never aborts the series.
                Aufbereitung.Ergebnis.Abgelehnt(Aufbereitung.Grund.Unlesbar)
            }

            val ausgang: Ausgang = when (aufbereitet) {
                is Aufbereitung.Ergebnis.Abgelehnt -> Ausgang.Uebersprungen(aufbereitet.grund)
                is Aufbereitung.Ergebnis.Fertig -> try {
                    // weiter is checked again after the possibly slow preparation. Stopping here
                    // still deletes the prepared copy in finally.
                    if (!weiter()) {
                        abgebrochen = true
                        Ausgang.NichtVersucht
                    } else {
                        // An exception from senden is not caught: the copy is deleted, then the
                        // exception leaves sende without a result.
                        when (val handlung = senden(datei, aufbereitet.angaben)) {
                            is Handlung.Erledigt -> Ausgang.Gesendet
                            is Handlung.Abgelehnt -> {
                                abgebrochen = true
                                Ausgang.Abgewiesen(handlung.meldung)
                            }
                            Handlung.KeineVerbindung -> {
                                abgebrochen = true
                                // Having no connection also aborts. Its empty message makes
                                // abweisung return "" rather than null.
                                Ausgang.Abgewiesen("")
                            }
                        }
                    }
                } finally {
                    // Die aufbereitete Kopie wird in jedem Fall gelöscht.
                    aufbereitet.angaben.datei.delete()
                }
            }
            ausgaenge += datei to ausgang
        }

        return Ergebnis(ausgaenge)
    }
}
