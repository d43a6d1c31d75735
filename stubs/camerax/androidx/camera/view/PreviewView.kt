/*
 * Stand-in for CameraX's camera-view PreviewView (androidx.camera:camera-view): a frame that shows
 * the picture the stand-in camera sees (see ProcessCameraProvider.motiv). It does NOT show a live
 * camera stream, scale types or transforms.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    private val bild = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init { addView(bild, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }

    val surfaceProvider = Preview.SurfaceProvider { anfrage -> post { bild.setImageBitmap(anfrage.bild) } }
}
