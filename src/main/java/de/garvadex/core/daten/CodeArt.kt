/*
 * The code kinds are plain String constants compared by value, not enum entries.
 */
package de.garvadex.core.daten

/** Die drei Codearten. */
object CodeArt {
    const val Guardian = "Guardian"
    const val Pairing = "Pairing"
    const val Contact = "Contact"
}
