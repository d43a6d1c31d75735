package de.garvadex.core.daten

/**
 * Core-owned rendering view descriptor.
 */
data class VisibleView(
    val chatId: String? = null,
    val profileIdentityId: String? = null,
    val activityFeed: Boolean = false,
)
