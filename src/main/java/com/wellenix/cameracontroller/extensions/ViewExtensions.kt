package com.wellenix.cameracontroller.extensions

import android.view.View
import android.view.ViewGroup

/**
 * Sets the given margins in pixels; a null keeps that side's margin. Views without margin layout
 * params are left alone.
 */
fun View.updateMargin(top: Int? = null, bottom: Int? = null, left: Int? = null, right: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    // setMargins takes left, top, right, bottom, not this function's parameter order.
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin
    )
    // Assigning the params back makes the view lay out again.
    layoutParams = params
}
