package de.garvadex.core.mls

/**
 * Used to instantiate an interface without an underlying handle from Rust.
 */
object NoHandle
