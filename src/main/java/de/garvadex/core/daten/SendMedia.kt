/*
 * Choices for the sendImagesAndVideos rule, whose default in Rules is Camera.
 */
package de.garvadex.core.daten

enum class SendMedia { Camera, Gallery, None }
