/*
 * Supplies a flip's values at the moment it starts: the front image and touch point elevations go
 * from their current values to their negatives, reversing their stacking against the back image,
 * and contentView's Y rotation turns 180 degrees from its current angle.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

internal class FlipHorizontalListener(
    private val frontImageElevationAnimator: ObjectAnimator,
    private val animatableObject: AnimatableObject,
    private val touchPointElevationAnimator: ObjectAnimator,
    private val rotationAnimator: ObjectAnimator,
    private val counterClockWise: Boolean
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        frontImageElevationAnimator.setFloatValues(
            animatableObject.frontImage.elevation,
            -animatableObject.frontImage.elevation
        )

        touchPointElevationAnimator.setFloatValues(
            animatableObject.touchPoint.elevation,
            -animatableObject.touchPoint.elevation
        )

        // Positive 180 when counterClockWise, negative otherwise; from 180 a clockwise flip ends
        // at 0.
        rotationAnimator.setFloatValues(
            animatableObject.contentView.rotationY,
            animatableObject.contentView.rotationY + if (counterClockWise) 180f else -180f
        )
    }
}
