/*
 * A phone view that adds four views to the base phone image and touch point: a sweeping bar, its
 * shadow, a sound icon and a checkmark. It hands out animators that show, hide and move those
 * views. reset puts all four extra views back in their starting state and applies the flip
 * recorded by markFlipped. onMeasure sizes both bars from the main image, and the sweep animator
 * reads that size each time it starts.
 */
package com.pelmelin.nfc.animations

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.pelmelin.core.animations.AnimatablePhone
import com.pelmelin.core.animations.TouchPointLocation
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.nfc.R

class NfcPhoneAnimation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AnimatablePhone(context, attrs, defStyleAttr) {


    /**
     * Set by markFlipped and read only in reset, so the flip shows after the next reset, not at
     * once.
     */
    private var flipped: Boolean = false

    private val soundIcon: AppCompatImageView = this.createImageViewWithSharedLayoutParams().apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.readid_svg_sound)
    }
    private val checkmarkIcon: AppCompatImageView =
        this.createImageViewWithSharedLayoutParams().apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageResource(R.drawable.readid_svg_checkmark)
        }

    /**
     * Both bars get their own centered params, so onMeasure can size each one without touching the
     * other.
     */
    private val sweepBar: View = View(context).apply {
        layoutParams = createCenteredLayoutParams()
    }

    private val shadowBar: View = View(context).apply {
        layoutParams = createCenteredLayoutParams()
        alpha = 0.6f
    }

    /**
     * Children are added in this order, but reset later sets elevations that put the sweep bar
     * above its shadow whatever the order.
     */
    init {
        this.setInitialFrontImageResource(R.drawable.readid_svg_phone_front)
        this.setInitialBackImageResource(R.drawable.readid_svg_phone_back)

        contentView.addView(sweepBar)
        contentView.addView(shadowBar)
        contentView.addView(soundIcon)
        contentView.addView(checkmarkIcon)
    }

    /**
     * Maps a DeviceNFCLocation to touch point offsets given as fractions of the phone image.
     * Locations not listed fall through to 0, the center.
     */
    private class NfcLocationTouchPoint(private val location: DeviceNFCLocation) :
        TouchPointLocation {
        override val offsetXPercentage: Float
            get() = when (location) {
                DeviceNFCLocation.BACK_TOP_LEFT,
                DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT,
                DeviceNFCLocation.BACK_MIDDLE_LEFT,
                DeviceNFCLocation.BACK_BOTTOM_LEFT -> 0.2f

                // FRONT_TOP_LEFT shares the right-hand offset of -0.2. With the non-front
                // locations the content is rotated in reset, so the same sign can land on the
                // other side on screen.
                DeviceNFCLocation.BACK_TOP_RIGHT,
                DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT,
                DeviceNFCLocation.BACK_MIDDLE_RIGHT,
                DeviceNFCLocation.BACK_BOTTOM_RIGHT,
                DeviceNFCLocation.FRONT_TOP_LEFT -> -0.2f

                else -> 0.0f
            }

        /**
         * Top rows use -0.43 and the rows above the middle use -0.325, both above center. Bottom
         * rows use 0.3, below center. Middle rows and anything else stay at 0.
         */
        override val offsetYPercentage: Float
            get() = when (location) {
                DeviceNFCLocation.BACK_TOP_LEFT,
                DeviceNFCLocation.BACK_TOP_RIGHT,
                DeviceNFCLocation.FRONT_TOP_LEFT,
                DeviceNFCLocation.BACK_TOP_MIDDLE -> -0.43f

                DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT,
                DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT,
                DeviceNFCLocation.BACK_ABOVE_MIDDLE -> -0.325f

                DeviceNFCLocation.BACK_BOTTOM_LEFT,
                DeviceNFCLocation.BACK_BOTTOM_RIGHT,
                DeviceNFCLocation.BACK_BOTTOM_MIDDLE -> 0.3f

                else -> 0.0f
            }
    }


    /**
     * A single-value ValueAnimator only fills time, so the sound icon is visible for exactly the
     * duration the caller sets on the returned set. It is hidden again on end or cancel.
     */
    fun createSoundIconAnimation(): AnimatorSet =
        AnimatorSet().apply {
            play(ValueAnimator.ofInt(1))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    soundIcon.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    soundIcon.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {
                    soundIcon.visibility = View.INVISIBLE
                }
            })
        }

    fun markFlipped() {
        flipped = true
    }

    /**
     * Shows both bars for the length of the sweep and hides them again on end or cancel.
     */
    class BarsVisibilityListener(
        private val animator: ObjectAnimator,
        private val phone: NfcPhoneAnimation
    ) : AnimatorListenerAdapter() {
        private fun setBarsVisibility(visibility: Int) {
            phone.sweepBar.visibility = visibility
            phone.shadowBar.visibility = visibility
        }

        override fun onAnimationStart(animation: Animator) {
            // The start value is recomputed on every run because onMeasure may have changed the
            // bar width. For example, a 300 px bar moves from -150 to 0.
            animator.setFloatValues(phone.sweepBar.layoutParams.width * -0.5f, 0f)
            setBarsVisibility(View.VISIBLE)
        }

        override fun onAnimationEnd(animation: Animator) {
            setBarsVisibility(View.INVISIBLE)
        }

        override fun onAnimationCancel(animation: Animator) {
            setBarsVisibility(View.INVISIBLE)
        }

    }

    /**
     * scaleX grows from 0 to 1 around the default center pivot while translationX goes from minus
     * half the width to 0. The left edge therefore stays put and the bar grows to the right. It
     * starts from scaleX 0 only after reset has set it.
     */
    fun createSweepAnimation(): Animator {
        val translationAnimator =
            ObjectAnimator.ofFloat(sweepBar, View.TRANSLATION_X, 0f)
                .apply {
                    // The translation begins 1 ms after the scale. Its only value of 0 is replaced
                    // by BarsVisibilityListener when the set starts.
                    startDelay = 1
                }

        return AnimatorSet().apply {
            interpolator = LinearInterpolator()
            playTogether(
                ObjectAnimator.ofFloat(sweepBar, View.SCALE_X, 0f, 1f),
                translationAnimator
            )
            addListener(BarsVisibilityListener(translationAnimator, this@NfcPhoneAnimation))
        }
    }

    /**
     * The checkmark is made visible on each update while the hold animator runs. Nothing here
     * hides it, so it stays visible after the set ends until reset runs.
     */
    fun createCheckmarkAnimation(): AnimatorSet {
        val holdAnimator = ValueAnimator.ofInt(0)
        holdAnimator.addUpdateListener {
            if (it.isRunning) {
                checkmarkIcon.visibility = View.VISIBLE
            }
        }

        return AnimatorSet().apply {
            play(holdAnimator)
        }
    }

    /**
     * Both bars take LOADING_COLOR. The shadow differs only by its 0.6 alpha and lower elevation.
     */
    override fun init(uiResources: UIResources) {
        super.init(uiResources)
        val loadingColor = uiResources.get(
            context,
            UIResources.ReadIDColor.LOADING_COLOR
        )
        sweepBar.setBackgroundColor(loadingColor)
        shadowBar.setBackgroundColor(loadingColor)
    }

    /**
     * The bars are 75% of the main image width and 2% of its height. A 400x800 image gives 300x16
     * bars, shown 32 px tall because reset sets scaleY to 2.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val inBarWidth = (mainImageWidth * 0.75f).toInt()
        val inBarHeight = (mainImageHeight * 0.02f).toInt()

        sweepBar.layoutParams.width = inBarWidth
        sweepBar.layoutParams.height = inBarHeight
        shadowBar.layoutParams.width = inBarWidth
        shadowBar.layoutParams.height = inBarHeight

    }

    override fun reset() {
        super.reset()

        with(sweepBar) {
            translationX = 0f
            scaleX = 0f
            scaleY = 2f
            visibility = View.INVISIBLE
            elevation = 2f
        }

        with(shadowBar) {
            scaleY = 2f
            visibility = View.INVISIBLE
            elevation = 1f
        }

        with(soundIcon) {
            visibility = View.INVISIBLE
            scaleX = 0.5f
            scaleY = 0.5f
            // The sound icon starts one main image width to the right, level with the touch point.
            translationX = mainImageWidth.toFloat()
            translationY = touchPoint.translationY
        }

        with(checkmarkIcon) {
            elevation = 2f
            visibility = View.INVISIBLE
            scaleX = 0.35f
            scaleY = 0.35f
        }

        // A flipped phone mirrors its content around the Y axis and sets a lower elevation on the
        // front image than on the touch point. No branch undoes this, so a phone once marked stays
        // flipped on later resets.
        if (flipped) {
            contentView.rotationY = 180f
            frontImage.elevation = -1f
            touchPoint.elevation = 1f
        }
    }

    private fun createCenteredLayoutParams(): RelativeLayout.LayoutParams {
        return RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
    }

    /**
     * The touch point offsets are set through NfcLocationTouchPoint, which reads the location each
     * time an offset is asked for.
     */
    fun setNfcLocation(deviceNfcLocation: DeviceNFCLocation) {
        setTouchPointLocation(NfcLocationTouchPoint(deviceNfcLocation))
    }
}
