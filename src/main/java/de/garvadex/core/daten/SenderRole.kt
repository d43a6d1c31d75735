/*
 * Two sender roles, either a guardian or a child.
 */
package de.garvadex.core.daten

enum class SenderRole { Guardian, Child }
