/*
 * Defines three states: VERALTET, AKTUELL and NEUTRAL.
 */
package de.garvadex.guard

internal enum class Zustand { VERALTET, AKTUELL, NEUTRAL }
