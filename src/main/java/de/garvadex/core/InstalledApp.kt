package de.garvadex.core

/** Was man von einer installierten App wissen muss. */
data class InstalledApp(
    val versionCode: Int,
    val versionName: String,
)
