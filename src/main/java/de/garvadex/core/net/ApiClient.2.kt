package de.garvadex.core.net

/** Null bei Ablehnung oder Nichterreichbarkeit. */
fun <T> ApiErgebnis<T>.wertOderNull(): T? = (this as? ApiErgebnis.Erfolg)?.wert
