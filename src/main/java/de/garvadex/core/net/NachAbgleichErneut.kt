package de.garvadex.core.net

/** Zeigt an, dass ein Vorgang erst nach einem Abgleich erneut versucht werden soll. */
class NachAbgleichErneut(grund: String) : Exception(grund)
