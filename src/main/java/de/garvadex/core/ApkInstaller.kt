/*
 * Hands a downloaded APK to the platform package installer for this same app, then reports the
 * outcome asynchronously. The file is copied into a new installer session and deleted from disk. A
 * one-off broadcast receiver is registered for an action unique to that session. The commit's
 * status broadcast comes back to this receiver. It opens the system confirmation screen when user
 * action is needed, and stays silent on success. Any other status goes to the caller's callback.
 */
package de.garvadex.core

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream

/**
 * Installiert eine geprüfte APK über eine [PackageInstaller]-Sitzung und
 * löscht die Datei, sobald sie in die Sitzung geschrieben ist.
 */
class ApkInstaller(private val context: Context) {

    /**
     * Returns right after the commit. Results arrive later on the receiver, and beiMeldung is
     * called only for statuses other than success and pending user action.
     */
    fun installiere(datei: File, beiMeldung: (String) -> Unit) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply { setAppPackageName(context.packageName) }

        // The session id keys both the broadcast action and the PendingIntent request code.
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session: PackageInstaller.Session ->
            session.openWrite("garvadex.apk", 0, datei.length()).use { output ->
                FileInputStream(datei).use { input ->
                    input.copyTo(output)
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(output)
            }
            // The session now holds its own copy, so the source file is removed before commit,
            // whatever the install result.
            datei.delete()

            // Embedding the session id keeps the result broadcasts of two concurrent installs
            // apart.
            val ergebnis = context.packageName + ".INSTALL_STATUS." + sessionId
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val status = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        Int.MIN_VALUE
                    )
                    when (status) {
                        // The installer needs user consent and supplies its confirmation activity.
                        // If that intent is missing, the handler just returns. The receiver stays
                        // registered in both cases, because a later final status is still
                        // expected.
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            @Suppress("DEPRECATION")
                            val bestaetigung = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                                ?: return
                            // Required because the activity is started from a receiver context,
                            // not from an activity.
                            bestaetigung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            c.startActivity(bestaetigung)
                        }
                        PackageInstaller.STATUS_SUCCESS -> context.unregisterReceiver(this)
                        else -> {
                            context.unregisterReceiver(this)
                            val meldung =
                                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                            // If EXTRA_STATUS was missing, status is Int.MIN_VALUE, giving "Status
                            // -2147483648".
                            beiMeldung(meldung ?: ("Status " + status.toString()))
                        }
                    }
                }
            }

            val filter = IntentFilter(ergebnis)
            // From API 33 the receiver is marked not exported, so other apps cannot send to it.
            // The installer's PendingIntent broadcast is sent on this app's behalf and still
            // arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(receiver, filter)
            }

            val intent = Intent(ergebnis).setPackage(context.packageName)
            // Mutable is needed so the installer can add the status extras to the broadcast
            // intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
            session.commit(pending.intentSender)
        }
    }
}
