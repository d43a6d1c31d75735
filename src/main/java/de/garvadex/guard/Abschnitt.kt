/*
 * Lists four variants as a plain enum with no fields or behavior.
 */
package de.garvadex.guard

enum class Abschnitt { Name, Kontakte, Freigabestufen, Geraet }
