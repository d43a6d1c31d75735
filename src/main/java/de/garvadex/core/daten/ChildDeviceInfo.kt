/*
 * Immutable record of a device's installation ID, version code, version name and reportedAt.
 */
package de.garvadex.core.daten

data class ChildDeviceInfo(
    val deviceId: String,
    val installationId: String,
    val versionCode: Int,
    val versionName: String,
    val reportedAt: Long
)
