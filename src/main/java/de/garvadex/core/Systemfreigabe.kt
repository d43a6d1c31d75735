package de.garvadex.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.UserManager
import android.provider.Settings

/** Die Systemfreigabe „Unbekannte Apps installieren“ für diese App. */
object Systemfreigabe {
    /** Die App darf Pakete installieren. */
    fun erteilt(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Eine Geräterichtlinie verbietet die Installation aus unbekannten Quellen. */
    fun geraetVerbietet(context: Context): Boolean {
        val nutzer = context.getSystemService(UserManager::class.java) ?: return false
        return nutzer.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES) ||
            (Build.VERSION.SDK_INT >= 29 && nutzer.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY))
    }

    /** Öffnet die Systemeinstellung der Freigabe für diese App. */
    fun einstellung(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
}
