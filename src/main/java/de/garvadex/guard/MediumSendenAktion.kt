package de.garvadex.guard

import android.widget.Button
import android.widget.LinearLayout
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Bundles the captured values so mediumSenden can be run later as a no-argument function, with
 * every call passing them unchanged.
 */
internal class MediumSendenAktion(
    private val `$ergebnis`: Ref.ObjectRef<*>,
    private val `$fortschritt`: Button,
    private val `$posten`: LinearLayout,
    private val `this$0`: MainActivity,
    private val `$art`: MessageKind,
    private val `$ziel`: File,
    private val `$hinweis`: String,
    private val `$quelle`: Medienquelle,
    private val `$uri`: Vollflaeche,
    private val `$zumChat`: Function0<Unit>,
) : Function0<Any> by {
    mediumSenden(
        `$ergebnis`, `$fortschritt`, `$posten`, `this$0`, `$art`, `$ziel`, `$hinweis`, `$quelle`, `$uri`,
        `$zumChat`,
    )
}
