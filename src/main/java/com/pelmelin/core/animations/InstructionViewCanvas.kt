/*
 * Sizes the instruction canvas as a fraction of the offered width with a 3:4 width-to-height
 * shape. It passes that size to each AnimatableObject child before laying them out and forces both
 * dimensions exactly.
 */
package com.pelmelin.core.animations

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import androidx.core.view.children
import kotlin.math.roundToInt

internal class InstructionViewCanvas @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val originalWidth = MeasureSpec.getSize(widthMeasureSpec)
    // Portrait uses 0.75 of the width; landscape uses 0.275 up to 860 dp and 0.4 above.
    val percentageWidth = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      0.75f
    } else {
      if (originalWidth <= context.dpToPx(860)) {
        0.275f
      } else {
        0.4f
      }
    }
    val width = (originalWidth * percentageWidth).roundToInt()
    // Width to height ratio of the canvas.
    val aspectRatio = 0.75f
    // E.g. a 1080 px portrait width gives width 810 and height 1080.
    val height = (width / aspectRatio).roundToInt()
    children.forEach {
      if (it is AnimatableObject) {
        it.setInstructionCanvasSize(width, height)
      }
    }
    // EXACTLY replaces the parent's height spec, so the height comes from the width alone.
    val adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    val adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    super.onMeasure(adjustedWidthMeasureSpec, adjustedHeightMeasureSpec)
  }

  /**
   * Scales by the display density and truncates the result toward zero.
   */
  private fun Context.dpToPx(valueInDP: Int): Int {
    val metrics = resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDP.toFloat(), metrics).toInt()
  }
}
