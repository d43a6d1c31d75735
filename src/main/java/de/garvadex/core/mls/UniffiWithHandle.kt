/*
 * Empty singleton with no members, usable only as a marker value.
 */
package de.garvadex.core.mls

object UniffiWithHandle
