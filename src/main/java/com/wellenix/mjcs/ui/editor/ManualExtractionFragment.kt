/*
 * Shows the still under a frame whose edges are stored as shares (0 to 1) of the frame view's own
 * width and height. BoundsView lets the user grab the corner nearest the touch-down point and drag
 * it, keeping each side at least MIN_SIZE long. On Done, extract lays those shares onto the
 * bitmap's pixels, as if the view and the image covered the same extent, and the listener receives
 * the cut, turned and scaled still. memoryBitmap, the listener and the arguments from
 * createInstance must be in place before Done is pressed.
 */
package com.wellenix.mjcs.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.wellenix.mjcs.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The crop editor: shows the still with a frame whose corners the user drags onto the document's
 * corners; Done cuts the image to the frame, turns it and scales it to the longest edge allowed.
 */
class ManualExtractionFragment : Fragment() {

    /**
     * Receives the result of Done: image is null when memoryBitmap was not set, and rotation is
     * the turn already applied to it.
     */
    interface BoundsEditorFragmentListener {
        fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int)
    }

    /** The image to crop; set before the editor is shown. */
    var memoryBitmap: Bitmap? = null
    /**
     * While this is null, Done does nothing at all: the safe call skips evaluating its arguments,
     * so extract does not run either.
     */
    private var listener: BoundsEditorFragmentListener? = null
    /**
     * Created in onViewCreated; extract reads it, so calling extract before the view exists
     * throws.
     */
    private lateinit var boundsView: BoundsView

    fun setBoundsEditorFragmentListener(listener: BoundsEditorFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_manual_extraction, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.manualExtractionImage).setImageBitmap(memoryBitmap)
        boundsView = BoundsView(requireContext())
        view.findViewById<FrameLayout>(R.id.manualExtractionBounds).addView(boundsView)
        view.findViewById<View>(R.id.manualExtractionDone).setOnClickListener {
            val rotation = arguments?.getInt(ManualExtractionArguments.EXTRA_ROTATION) ?: 0
            listener?.onFeatureExtracted(this, memoryBitmap?.let { extract(it, rotation) }, rotation)
        }
    }

    /** Cuts [image] to the frame (as a share of the view), turns it and scales it down if needed. */
    internal fun extract(image: Bitmap, rotation: Int): Bitmap {
        val args = arguments ?: Bundle()
        val bounds = boundsView.relativeBounds
        val cropped = if (args.getBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED, true)) {
            // Shares become pixels, clamped so the cut keeps at least one pixel each way; e.g. a
            // 1000×600 image with the starting frame 0.05 to 0.95 gives left 50, top 30, right 950
            // and bottom 570, a 900×540 cut.
            val left = (bounds.left * image.width).roundToInt().coerceIn(0, image.width - 1)
            val top = (bounds.top * image.height).roundToInt().coerceIn(0, image.height - 1)
            val right = (bounds.right * image.width).roundToInt().coerceIn(left + 1, image.width)
            val bottom = (bounds.bottom * image.height).roundToInt().coerceIn(top + 1, image.height)
            Bitmap.createBitmap(image, left, top, right - left, bottom - top)
        } else {
            image
        }
        val maxEdge = args.getInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT, 0)
        val longest = max(cropped.width, cropped.height)
        // Only a positive limit below the longest edge scales; e.g. limit 600 and a 900×540 cut
        // give scale 0.667 and a 600×360 result, while 0, or 900 and above, keeps 1.
        val scale = if (maxEdge in 1 until longest) maxEdge.toFloat() / longest else 1f
        // When neither scaling nor turning is needed, the cut is returned; with cropping off, that
        // is the input itself.
        if (scale == 1f && rotation % 360 == 0) return cropped
        // createBitmap sizes the result to the scaled and turned bounds, so a 90 degree turn swaps
        // width and height.
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        return Bitmap.createBitmap(cropped, 0, 0, cropped.width, cropped.height, matrix, true)
    }

    /** The frame over the image: its corners follow the finger that grabbed the nearest one. */
    private class BoundsView(context: Context) : View(context) {
        val relativeBounds = RectF(INSET, INSET, 1 - INSET, 1 - INSET)
        /**
         * The corner being dragged: bit 0 means right and bit 1 means bottom (0 is top-left, 3 is
         * bottom-right); -1 when none is held.
         */
        private var corner = -1
        private val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(
                relativeBounds.left * width, relativeBounds.top * height,
                relativeBounds.right * width, relativeBounds.bottom * height, paint
            )
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (width == 0 || height == 0) return false
            val x = (event.x / width).coerceIn(0f, 1f)
            val y = (event.y / height).coerceIn(0f, 1f)
            when (event.action) {
                // Down picks a corner, move drags it, and up, cancel or any other action lets it
                // go.
                MotionEvent.ACTION_DOWN -> corner = nearestCorner(x, y)
                MotionEvent.ACTION_MOVE -> move(x, y)
                else -> corner = -1
            }
            invalidate()
            return true
        }

        private fun nearestCorner(x: Float, y: Float): Int {
            // Ties go right or bottom; e.g. x 0.3 and y 0.8 against the starting frame fall on the
            // left and the bottom, giving corner 2.
            val left = x - relativeBounds.left < relativeBounds.right - x
            val top = y - relativeBounds.top < relativeBounds.bottom - y
            return (if (left) 0 else 1) + (if (top) 0 else 2)
        }

        private fun move(x: Float, y: Float) {
            if (corner < 0) return
            // Even corners move the left edge and odd ones the right; each edge stops MIN_SIZE
            // short of the opposite one, so the frame cannot flip.
            if (corner % 2 == 0) relativeBounds.left = x.coerceAtMost(relativeBounds.right - MIN_SIZE)
            else relativeBounds.right = x.coerceAtLeast(relativeBounds.left + MIN_SIZE)
            if (corner < 2) relativeBounds.top = y.coerceAtMost(relativeBounds.bottom - MIN_SIZE)
            else relativeBounds.bottom = y.coerceAtLeast(relativeBounds.top + MIN_SIZE)
        }
    }

    companion object {
        private const val INSET = 0.05f
        private const val MIN_SIZE = 0.1f

        fun createInstance(arguments: Bundle): ManualExtractionFragment =
            ManualExtractionFragment().apply { this.arguments = arguments }
    }
}
