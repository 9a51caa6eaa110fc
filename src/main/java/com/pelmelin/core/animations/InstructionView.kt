/*
 * Base for an instruction screen: a vertical layout with top and bottom tips around a canvas, plus
 * an AnimatorSet that subclasses fill and that this view listens to. initAnimation clears the
 * canvas and hides both tips. Subclasses then add objects with addAnimatableObject and show tips.
 * start resets each AnimatableObject and runs the set. The end of the set, or its skipped duration
 * when system animations are off, goes to the OnCompletionListener.
 */
package com.pelmelin.core.animations

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewInstructionBinding
import com.pelmelin.core.viewmodels.AnimationViewData

abstract class InstructionView<T : AnimationViewData> @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    Animator.AnimatorListener {

  interface OnCompletionListener {
    fun onCompletion()
  }

  private val binding: ReadidViewInstructionBinding
  /**
   * Subclasses add child animations here; start acts only when the set has any.
   */
  protected val instruction = AnimatorSet()
  private var onCompletionListener: OnCompletionListener? = null

  init {
    binding = ReadidViewInstructionBinding.inflate(LayoutInflater.from(context), this)
    // Registering this view means the set's end reaches onCompletionListener through
    // onAnimationEnd.
    instruction.addListener(this)
    orientation = VERTICAL
  }

  /**
   * Call after initAnimation, which removes every canvas view; each object gets a fresh view id
   * and starts hidden.
   */
  fun addAnimatableObject(animatableObject: AnimatableObject) {
    animatableObject.id = generateViewId()
    animatableObject.visibility = View.GONE
    binding.instructionCanvas.addView(animatableObject)
  }

  open fun initAnimation(animationViewData: T) {
    animationViewData.uiResources.apply {
      binding.instructionCanvas.removeAllViews()
      binding.tvTopTip.apply {
        setTextColor(get(context, UIResources.ReadIDColor.TEXT_COLOR))
        visibility = View.GONE
      }
      binding.tvBottomTip.apply {
        setTextColor(get(context, UIResources.ReadIDColor.TEXT_COLOR))
        visibility = View.GONE
      }
    }
  }

  override fun onAnimationCancel(animation: Animator) {}
  /**
   * Android also calls onAnimationEnd after cancelling a running set, so stop() reports completion
   * too.
   */
  override fun onAnimationEnd(animation: Animator) {
    onCompletionListener?.onCompletion()
  }

  override fun onAnimationRepeat(animation: Animator) {}
  override fun onAnimationStart(animation: Animator) {}

  protected fun setBottomTip(stringId: Int) {
    binding.tvBottomTip.apply {
      setText(stringId)
      visibility = View.VISIBLE
    }
  }

  /**
   * Passing null clears the listener.
   */
  fun setOnCompletionListener(listener: OnCompletionListener?) {
    onCompletionListener = listener
  }

  protected fun setTopTip(stringId: Int) {
    binding.tvTopTip.apply {
      setText(stringId)
      visibility = View.VISIBLE
    }
  }

  open fun start() {
    context?.also {
      binding.instructionCanvas.apply {
        // Returns every AnimatableObject to its start pose, so a restart plays from the beginning.
        children.forEach {
          if (it is AnimatableObject) {
            it.reset()
          }
        }
      }
      // The default of -1 means "setting absent" and is treated like animations being enabled. A
      // value of 0 skips the animation, and in that case completion is reported to
      // onCompletionListener after the animation's duration, as if it had played.
      val animationDurationScale = Settings.Global.getFloat(
        it.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE, -1f
      )
      // Skip the animation when animations are disabled in the system settings.
      if (animationDurationScale == -1f || animationDurationScale > 0f) {
        if (instruction.childAnimations.isNotEmpty()) {
          instruction.start()
        }
      } else if (instruction.childAnimations.isNotEmpty()) {
        postDelayed({ onCompletionListener?.onCompletion() }, instruction.totalDuration)
      }
    }
  }

  fun stop() {
    instruction.cancel()
  }
}
