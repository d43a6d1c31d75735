package de.garvadex.core.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Fängt waagerechte Wischgesten ab und meldet ihre Richtung.
 */
class Wischflaeche(context: Context) : FrameLayout(context) {
    /** Weg, ab dem eine waagerechte Bewegung abgefangen wird. */
    private val schwelle = ViewConfiguration.get(context).scaledTouchSlop * 2
    /** Mindestweg beim Loslassen, damit ein Wisch zählt. */
    private val mindestweg = 48 * context.resources.displayMetrics.density
    private var startX = 0f
    private var startY = 0f
    private var verfolgt = false

    /** Richtung des fertigen Wisches: +1 nach links, -1 nach rechts. */
    var beiWisch: ((Int) -> Unit)? = null
    /**
     * Ob dieser Aufschlag verfolgt werden darf; wird beim Aufsetzen befragt.
     */
    var darfWischen: (MotionEvent) -> Boolean = { true }

    /**
     * Beobachtet erst einmal nur: das Ereignis läuft weiter zum Kind.
     * Erst ein erkennbar waagerechtes Wischen nimmt ihm die Berührungen ab.
     */
    override fun onInterceptTouchEvent(ereignis: MotionEvent): Boolean = when (ereignis.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            startX = ereignis.x
            startY = ereignis.y
            // Tracking only starts if someone listens and darfWischen allows this touch.
            verfolgt = beiWisch != null && darfWischen(ereignis)
            false
        }
        MotionEvent.ACTION_POINTER_DOWN -> {
            // A second finger ends tracking for the rest of the gesture.
            verfolgt = false
            false
        }
        MotionEvent.ACTION_MOVE -> if (verfolgt) {
            val weg = ereignis.x - startX
            val senk = ereignis.y - startY
            // Taken over only once the path exceeds twice the touch slop and is at least 1.5 times
            // the vertical path. For example, 40 px sideways against 20 px down qualifies if the
            // slop is under 20 px.
            abs(weg) > schwelle && abs(weg) > abs(senk) * 1.5f
        } else false
        else -> false
    }

    override fun onTouchEvent(ereignis: MotionEvent): Boolean {
        when (ereignis.actionMasked) {
            // Reached when no child took the touch. Returning false gives up every later event of
            // this touch.
            MotionEvent.ACTION_DOWN -> return verfolgt
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> verfolgt = false
            MotionEvent.ACTION_UP -> {
                // Erst beim Loslassen entscheidet der Weg, ob es ein Wisch war.
                val weg = ereignis.x - startX
                val senk = ereignis.y - startY
                // mindestweg is 48 dp, which is 96 px at density 2. A path to the left (weg < 0)
                // reports +1.
                if (verfolgt && abs(weg) > mindestweg && abs(weg) > abs(senk)) {
                    beiWisch?.invoke(if (weg < 0) 1 else -1)
                }
                verfolgt = false
            }
        }
        return true
    }
}
