package com.pelmelin.core.components

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that the user can pinch to zoom, between the fitted size and the maximum zoom.
 */
class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * At the default of 1 pinching has no effect, since the zoom is clamped to 1..1. A value below
     * 1 makes coerceIn throw.
     */
    private var maxZoom = 1f
    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The new zoom is clamped, and then only the ratio is applied. Example: zoom 2,
            // scaleFactor 1.5, maxZoom 2.5 gives newZoom 2.5 and factor 1.25.
            val newZoom = (zoom * detector.scaleFactor).coerceIn(1f, maxZoom)
            val factor = newZoom / zoom
            zoom = newZoom
            // A fresh Matrix is set rather than editing the current one in place, so the view sees
            // a new matrix and redraws.
            imageMatrix = Matrix(imageMatrix).apply { postScale(factor, factor, detector.focusX, detector.focusY) }
            return true
        }
    })

    fun setMaxZoom(maxZoom: Float) {
        this.maxZoom = maxZoom
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The image is refitted only when the bounds change, so a relayout at the same size keeps
        // the user's zoom.
        if (changed) fitImage()
    }

    /** Fits the image in the view, centred, which is zoom 1. */
    private fun fitImage() {
        // Without a drawable nothing is fitted and the scale type is left as it was.
        val image = drawable ?: return
        scaleType = ScaleType.MATRIX
        // The smaller ratio keeps the whole image visible. Example: a 1000x500 view and a
        // 2000x2000 image give scale 0.25 and an x offset of 250.
        val scale = minOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
        zoom = 1f
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - image.intrinsicWidth * scale) / 2f, (height - image.intrinsicHeight * scale) / 2f)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is fed to the detector, taps included, so it sees each pointer go down.
        scaleDetector.onTouchEvent(event)
        // A tap still reaches the click listener when no pinch is in progress.
        return if (scaleDetector.isInProgress || event.pointerCount > 1) true else super.onTouchEvent(event)
    }
}
