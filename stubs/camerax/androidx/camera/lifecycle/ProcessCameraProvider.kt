/*
 * Stand-in for CameraX's camera-lifecycle (androidx.camera:camera-lifecycle): a process camera
 * provider with one back and one front camera that both see [ProcessCameraProvider.motiv], the
 * picture a test (or the host) sets; a plain grey picture otherwise. Only the members that
 * de.garvadex.core.ui.Kamera and the guard QR scanner call. It does NOT open any camera device.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val gebunden = mutableListOf<UseCase>()

    fun hasCamera(wahl: CameraSelector) = true

    /** Serves [faelle] until they are unbound or [besitzer] is destroyed. */
    fun bindToLifecycle(besitzer: LifecycleOwner, wahl: CameraSelector, vararg faelle: UseCase) {
        check(besitzer.lifecycle.currentState != Lifecycle.State.DESTROYED) { "destroyed" }
        besitzer.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) unbindAll() })
        for (fall in faelle) {
            gebunden += fall
            fall.angebunden { motiv ?: grau }
        }
    }

    fun unbindAll() {
        gebunden.forEach { it.abgebunden() }
        gebunden.clear()
    }

    companion object {
        private val anbieter = ProcessCameraProvider()
        private val grau by lazy { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) } }

        /** What the stand-in cameras see. */
        @Volatile @JvmStatic var motiv: Bitmap? = null

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(anbieter)
    }
}
