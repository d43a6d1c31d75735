package de.garvadex.core.db

/**
 * Die eigene Rolle: die eigene Guardian-Kennung, falls vorhanden, und die eigenen Kinder.
 */
class EigeneZugehoerigkeit(
    val guardianKennung: String?,
    val kinder: Set<String>,
)
