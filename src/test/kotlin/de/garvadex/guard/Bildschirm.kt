package de.garvadex.guard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import android.content.Intent
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** [v] und alle Ansichten darunter. */
internal fun alle(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()

/** Die sichtbaren Texte unter [v]. */
internal fun texte(v: View) = alle(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/** Lässt Hintergrundarbeit und Zeitgeber der Hauptschicht laufen, bis [bis] gilt. */
internal fun warte(bis: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (bis()) return
        Thread.sleep(25)
    }
    fail("Zeitüberschreitung")
}

/** Tippt unter [wurzel] auf den Knopf mit der [beschriftung], sobald er sichtbar und frei ist. */
internal fun tippe(wurzel: View, beschriftung: String) {
    lateinit var knopf: View
    warte {
        alle(wurzel).firstOrNull { it.contentDescription?.toString() == beschriftung && it.isClickable && it.isShown && it.isEnabled }
            ?.also { knopf = it } != null
    }
    knopf.performClick()
}

private val offen = mutableListOf<ActivityController<MainActivity>>()

/** Startet die App; [beendeApps] beendet sie nach dem Test, damit ihre Hintergrundarbeit nicht in den nächsten fällt. */
internal fun starteApp(absicht: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, absicht).setup().also { offen += it }.get()

internal fun beendeApps() {
    offen.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    offen.clear()
}
