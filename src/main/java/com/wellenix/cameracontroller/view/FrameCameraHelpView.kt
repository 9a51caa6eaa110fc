/*
 * Shows a help screen whose three Lottie animations, glare, blur and res, play one after another,
 * each followed by a replay button. Setting animationState to any value other than STOP attaches
 * the listeners and starts glare. Glare's end starts blur, and blur's end starts res, as long as
 * animationAutoPlayComplete is false. Res's end sets that flag, so later replays from the buttons
 * play alone. STOP resets all three animations, hides the buttons and clears the flag, so the next
 * start runs the whole chain again.
 */
package com.wellenix.cameracontroller.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.wellenix.cameracontroller.R

class FrameCameraHelpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Every value other than STOP is treated as a start, so assigning CONTINUOUS plays the
     * sequence from glare.
     */
    internal var animationState: HelpAnimationState = HelpAnimationState.CONTINUOUS
        set(value) {
            field = value
            if (value == HelpAnimationState.STOP) {
                // Clearing the flag lets the end listeners chain again after the next start.
                animationAutoPlayComplete = false
                findViewById<LottieAnimationView>(R.id.glareAnimation).resetAnimation()
                findViewById<LottieAnimationView>(R.id.blurAnimation).resetAnimation()
                findViewById<LottieAnimationView>(R.id.resAnimation).resetAnimation()
                findViewById<Button>(R.id.glareAnimationButton).visibility = View.GONE
                findViewById<Button>(R.id.blurAnimationButton).visibility = View.GONE
                findViewById<Button>(R.id.resAnimationButton).visibility = View.GONE
            } else {
                // The listeners must be attached before glare plays, or its end would not start
                // blur.
                addAnimationListeners()
                findViewById<LottieAnimationView>(R.id.glareAnimation).playAnimation()
            }

        }
    /**
     * While this is true, glare's end does not start blur and blur's end does not start res.
     */
    internal var animationAutoPlayComplete: Boolean = false

    init {
        // The layout is inflated into this view, so the findViewById lookups in this class search
        // it.
        LayoutInflater.from(context).inflate(R.layout.view_help, this)

        // A button replays only its own animation once auto-play is complete, because the flag
        // stops the end listeners from chaining.
        findViewById<Button>(R.id.glareAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.glareAnimation).playAnimation()
        }
        findViewById<Button>(R.id.blurAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.blurAnimation).playAnimation()
        }
        findViewById<Button>(R.id.resAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.resAnimation).playAnimation()
        }
    }

    /**
     * The title switches between the front and back strings on the same TextView.
     */
    internal fun setHelpTitle(frontSide: Boolean) {
        findViewById<FrameCameraHelpView>(R.id.helpView).findViewById<TextView>(R.id.helpTitleText)
            .setText(if (frontSide) R.string.MJCS_help_text_title else R.string.MJCS_help_text_back_title)
    }

    private fun addAnimationListeners() {
        findViewById<LottieAnimationView>(R.id.glareAnimation).addAnimatorListener(
            glareAnimationListener
        )
        findViewById<LottieAnimationView>(R.id.blurAnimation).addAnimatorListener(
            blurAnimationListener
        )
        findViewById<LottieAnimationView>(R.id.resAnimation).addAnimatorListener(
            resAnimationListener
        )
    }

    private val glareAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            findViewById<Button>(R.id.glareAnimationButton).fadeIn()
            // On the first pass, glare ends while blur is idle and the flag is false, so blur
            // starts. After res has finished, a replay of glare ends here without starting blur.
            if (!findViewById<LottieAnimationView>(R.id.blurAnimation).isAnimating && !animationAutoPlayComplete) {
                findViewById<LottieAnimationView>(R.id.blurAnimation).playAnimation()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            // The replay button fades out while its animation plays, and the end listener fades it
            // back in.
            findViewById<Button>(R.id.glareAnimationButton).fadeOut()
        }
    }

    private val blurAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            findViewById<Button>(R.id.blurAnimationButton).fadeIn()
            // Res starts only when neither res nor glare is still animating.
            if (!findViewById<LottieAnimationView>(R.id.resAnimation).isAnimating && !findViewById<LottieAnimationView>(
                    R.id.glareAnimation
                ).isAnimating && !animationAutoPlayComplete
            ) {
                findViewById<LottieAnimationView>(R.id.resAnimation).playAnimation()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            findViewById<Button>(R.id.blurAnimationButton).fadeOut()
        }
    }

    private val resAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // The first res end makes its button visible before fading in, then closes the
            // auto-play chain until the next STOP.
            if (!animationAutoPlayComplete) {
                findViewById<Button>(R.id.resAnimationButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.resAnimationButton).fadeIn()
                animationAutoPlayComplete = true
            }
            // Every res end, including replays, fades the button in.
            findViewById<Button>(R.id.resAnimationButton).fadeIn()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            findViewById<Button>(R.id.resAnimationButton).fadeOut()
        }
    }

}
