package de.garvadex.core

/** Bereiche, die der Wächter abgleicht. */
enum class GuardAbgleich { Kinder, Gruppen, Kontakte }
