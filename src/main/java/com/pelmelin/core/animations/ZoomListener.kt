/*
 * Sets both scale animators to run from contentView's current scales to the same absolute target
 * at start, so width and height always end equal and repeated zooms to one value do not compound.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

internal class ZoomListener(
    private val scaleXAnimator: ObjectAnimator,
    private val animatableObject: AnimatableObject,
    private val targetValue: Float,
    private val scaleYAnimator: ObjectAnimator
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        scaleXAnimator.setFloatValues(
            animatableObject.contentView.scaleX,
            targetValue
        )

        scaleYAnimator.setFloatValues(
            animatableObject.contentView.scaleY,
            targetValue
        )
    }
}
