/*
 * Holds one published app release: identity, version, size, SHA-256 checksum and download
 * location.
 */
package de.garvadex.core

data class AppRelease(
    val app: String,
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
