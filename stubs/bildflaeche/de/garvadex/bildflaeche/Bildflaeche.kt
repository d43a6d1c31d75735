/*
 * Stand-in for the device's drawing surface behind android.view.TextureView, as a Robolectric shadow
 * (registered in robolectric.properties). On a device the view makes its SurfaceTexture at the first
 * hardware-accelerated draw and reports it to its SurfaceTextureListener; Robolectric draws nothing
 * in hardware, so no surface ever comes. This one makes the SurfaceTexture when the view first gets
 * a size and reports it then; the view's own code reports later size changes and releases it when
 * the view leaves the window. Nothing is ever drawn into it: frames, transforms and bitmaps of the
 * view stay empty, and a view attached again at an unchanged size gets no new surface.
 */
package de.garvadex.bildflaeche

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class Bildflaeche : ShadowTextureView() {
    @RealObject private lateinit var ansicht: TextureView

    @Implementation
    protected fun onSizeChanged(breite: Int, hoehe: Int, alteBreite: Int, alteHoehe: Int) {
        val echt = reflector(Echt::class.java, ansicht)
        echt.onSizeChanged(breite, hoehe, alteBreite, alteHoehe)
        if (echt.getTextur() == null && breite > 0 && hoehe > 0) {
            val textur = SurfaceTexture(false).apply { setDefaultBufferSize(breite, hoehe) }
            echt.setTextur(textur)
            ansicht.surfaceTextureListener?.onSurfaceTextureAvailable(textur, breite, hoehe)
        }
    }

    @ForType(TextureView::class)
    internal interface Echt {
        @Direct fun onSizeChanged(breite: Int, hoehe: Int, alteBreite: Int, alteHoehe: Int)
        @Accessor("mSurface") fun getTextur(): SurfaceTexture?
        @Accessor("mSurface") fun setTextur(textur: SurfaceTexture)
    }
}
