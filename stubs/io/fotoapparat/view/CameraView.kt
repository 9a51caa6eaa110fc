// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. The view the camera preview is drawn on: a SurfaceView inside a FrameLayout.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val surfaceView = SurfaceView(context)
    private var surfaceReady = false
    private var onReady: ((SurfaceHolder) -> Unit)? = null

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = ready(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = ready(holder)
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
            }
        })
    }

    private fun ready(holder: SurfaceHolder) {
        if (surfaceReady) return
        surfaceReady = true
        onReady?.invoke(holder)
    }

    /** Runs [action] with the preview surface now if it exists, or as soon as it is created. */
    internal fun whenSurfaceReady(action: ((SurfaceHolder) -> Unit)?) {
        onReady = action
        if (surfaceReady && action != null) action(surfaceView.holder)
    }
}
