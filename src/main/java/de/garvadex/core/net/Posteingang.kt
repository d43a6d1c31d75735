package de.garvadex.core.net

/** Seitenweise abrufbarer Posteingang eines Geräts. */
interface Posteingang {
    /**
     * Pass null for the first page; otherwise it continues after nach.
     */
    fun seite(nach: Umschlag?): ApiErgebnis<List<Umschlag>>
    fun quittiere(ids: List<String>)
}
