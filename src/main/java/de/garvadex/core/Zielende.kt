package de.garvadex.core

/** Hält die Kennung der zugehörigen Operation, falls es eine gibt. */
data class Zielende(val operationId: String?)
