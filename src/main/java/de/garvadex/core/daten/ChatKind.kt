/*
 * Two chat kinds only, Direct and Group; there is no other case.
 */
package de.garvadex.core.daten

enum class ChatKind { Direct, Group }
