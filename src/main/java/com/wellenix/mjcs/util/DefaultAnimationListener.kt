/*
 * Adapts Animator.AnimatorListener to optional lambdas: each callback calls its matching lambda
 * and drops the Animator. Every lambda defaults to doing nothing, so callers pass only the events
 * they need, e.g. onAnimationEnd alone.
 */
package com.wellenix.mjcs.util

import android.animation.Animator

/**
 * An animator listener made of the lambdas a caller cares about.
 */
class DefaultAnimationListener(
    private val onAnimationStart: () -> Unit = {},
    private val onAnimationEnd: () -> Unit = {},
    private val onAnimationCancel: () -> Unit = {},
    private val onAnimationRepeat: () -> Unit = {}
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) = onAnimationStart()
    override fun onAnimationEnd(animation: Animator) = onAnimationEnd()
    override fun onAnimationCancel(animation: Animator) = onAnimationCancel()
    override fun onAnimationRepeat(animation: Animator) = onAnimationRepeat()
}
