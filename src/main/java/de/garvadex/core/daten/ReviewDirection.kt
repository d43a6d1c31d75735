/*
 * Two values for the direction of a review: outgoing or incoming.
 */
package de.garvadex.core.daten

enum class ReviewDirection { Outgoing, Incoming }
