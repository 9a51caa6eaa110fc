/*
 * Compound RelativeLayout that shows a title and text, plus either a static image or an
 * InstructionView placed below the title. It registers itself as the InstructionView's completion
 * listener. startAnimation resets the play counter and starts playback. Each completion then
 * increments the counter and either restarts the animation or notifies the Listener once the
 * counter reaches the max play count. A negative play count keeps it looping until stopAnimation
 * detaches the listener.
 */
package com.pelmelin.core.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.pelmelin.core.R
import com.pelmelin.core.animations.InstructionView
import com.pelmelin.core.animations.InstructionView.OnCompletionListener
import com.pelmelin.core.databinding.ReadidViewAnimationBinding
import com.pelmelin.core.viewmodels.AnimationViewData

class AnimationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), OnCompletionListener {

    interface Listener {
        fun onAnimationFinished()
    }

    private val binding: ReadidViewAnimationBinding = ReadidViewAnimationBinding.inflate(LayoutInflater.from(context), this)

    private var maxAnimationPlayCount = 0
    private var animationPlayCount = 0
    private var instructionView: InstructionView<out AnimationViewData>? = null
    private var listener: Listener? = null


    /**
     * With setPlayCount(2), the first completion makes the count 1 and restarts, and the second
     * makes it 2 and reports finished. With the default of 0, the first completion finishes.
     */
    override fun onCompletion() {
        animationPlayCount++
        if (animationPlayCount >= maxAnimationPlayCount && maxAnimationPlayCount >= 0)
            listener?.onAnimationFinished()
         else
            instructionView?.start()
    }

    fun setImageId(imageId: Int) {
        binding.ivAnimation.setImageResource(imageId)
        binding.ivAnimation.visibility = View.VISIBLE
    }

    /**
     * Removes any previously set InstructionView and hides the static image. The new view is laid
     * out full width below tvTitle, with readid_margin above and below.
     */
    fun setInstructionView(instructionView: InstructionView<out AnimationViewData>) {
        this.instructionView?.let{removeView(it)}
        binding.ivAnimation.visibility = View.GONE

        this.instructionView = instructionView
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(BELOW, R.id.tvTitle)
            val margin = resources.getDimensionPixelSize(R.dimen.readid_margin)
            setMargins(0, margin, 0, margin)
        }
        instructionView.layoutParams = layoutParams
        addView(instructionView)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setPlayCount(maxPlayCount: Int) {
        this.maxAnimationPlayCount = maxPlayCount
    }

    /**
     * A textId of 0 clears the text instead of looking up a resource.
     */
    fun setText(textId: Int) {
        if (textId != 0)
            binding.tvText.setText(textId)
        else
            binding.tvText.text = null
    }

    fun setTitle(titleId: Int) {
        binding.tvTitle.setText(titleId)
    }

    /**
     * Does nothing when no InstructionView is set; resetting the counter lets a restart play the
     * full count again.
     */
    fun startAnimation() {
        instructionView?.let {
            animationPlayCount = 0
            it.setOnCompletionListener(this)
            it.start()
        }
    }

    /**
     * Detaching the listener first keeps any later completion from restarting the animation or
     * reporting it finished.
     */
    fun stopAnimation() {
        instructionView?.let {
            it.setOnCompletionListener(null)
            it.stop()
        }
    }
}
