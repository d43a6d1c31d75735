/*
 * Three load states for one media item: loading, available or missing.
 */
package de.garvadex.core.daten

enum class MediaAvailability {
    Loading,
    Available,
    Missing,
}
