/*
 * Lists the four message kinds; Message treats every kind except Text as media.
 */
package de.garvadex.core.daten

enum class MessageKind { Text, Image, Voice, Video }
