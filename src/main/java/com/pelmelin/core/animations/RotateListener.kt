/*
 * Sets the rotation to run from contentView's current 2D rotation to that plus degree at start, so
 * repeated rotations add up; at 30 with degree 15 it runs from 30 to 45.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

internal class RotateListener(
    private val animator: ObjectAnimator,
    private val animatableObject: AnimatableObject,
    private val degree: Float
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        animator.setFloatValues(
            animatableObject.contentView.rotation,
            animatableObject.contentView.rotation + degree
        )
    }
}
