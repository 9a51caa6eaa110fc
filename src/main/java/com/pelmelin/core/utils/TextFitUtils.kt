package com.pelmelin.core.utils

import android.util.TypedValue
import android.widget.TextView

// Binary search for the largest text size at which the trimmed text fits the view's width
internal fun TextView.shrinkTextToFit() {
    val maxWidth = width.toFloat()
    val inputText = text.toString().trim()
    val paint = this.paint
    // Text that already fits keeps its size; width is 0 before layout, so only empty text counts
    // as fitting then.
    if (paint.measureText(inputText) <= maxWidth) return
    var high = textSize
    var low = 0f
    // Stops once the bounds are within 1px; low always holds a size that fits, for example 40px
    // narrows through 20, 30, 25 and so on.
    while (high - low > 1f) {
        val mid = (high - low) / 2 + low
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mid)
        if (paint.measureText(inputText) <= maxWidth) low = mid else high = mid
    }
    setTextSize(TypedValue.COMPLEX_UNIT_PX, low)
}
