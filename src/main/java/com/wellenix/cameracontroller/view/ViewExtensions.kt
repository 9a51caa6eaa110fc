/*
 * Fades views with an AlphaAnimation and switches their visibility at the start and end of the
 * fade. fadeIn and fadeOut start from the view's current alpha property and take 500 ms unless a
 * duration is given.
 */
package com.wellenix.cameracontroller.view

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

private const val FADE_TIME = 500L

fun View.fadeAnimation(fromAlpha: Float, toAlpha: Float, duration: Long) {
    val fadeAnimation = AlphaAnimation(fromAlpha, toAlpha)
    fadeAnimation.duration = duration

    fadeAnimation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation?) {
            // A fade to exactly 1 makes the view VISIBLE as it starts; any other target sets it to
            // GONE.
            visibility = if (toAlpha == 1f) View.VISIBLE else View.GONE
        }

        override fun onAnimationEnd(p0: Animation?) {
            // Only a target of exactly 0 ends GONE. A fade to 0.5, for example, ends VISIBLE.
            visibility = if (toAlpha == 0f) View.GONE else View.VISIBLE
        }

        override fun onAnimationRepeat(p0: Animation?) {
        }

    })
    startAnimation(fadeAnimation)
}

fun View.fadeOut(duration: Long = FADE_TIME) {
    // The start value is the alpha property, which AlphaAnimation does not change.
    fadeAnimation(alpha, 0f, duration)
}

fun View.fadeIn(duration: Long = FADE_TIME) {
    fadeAnimation(alpha, 1f, duration)
}
