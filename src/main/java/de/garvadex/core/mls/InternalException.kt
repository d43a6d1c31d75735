/*
 * Plain exception that carries only a message and no cause.
 */
package de.garvadex.core.mls

class InternalException(message: String) : Exception(message)
