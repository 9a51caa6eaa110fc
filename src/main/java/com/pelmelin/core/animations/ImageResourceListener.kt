/*
 * Sets the given drawable resource on the image view when the animation starts, and does nothing
 * if the view is null.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageView

internal class ImageResourceListener(
    private val view: ImageView?,
    private val resourceId: Int
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        view?.setImageResource(resourceId)
    }
}
