/*
 * Gives a passport its width fraction at construction and, after the base init, its front and back
 * drawables from the UI resources; AnimatableOpenablePassport adds its pages on top of these.
 */
package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.utils.getPassportBackDrawable
import com.pelmelin.core.utils.getPassportFrontDrawable

internal open class AnimatablePassport @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AnimatableDocument(context, attrs, defStyleAttr) {

  init {
    setInitialImageWidthPercentage(0.4f)
  }

  override fun init(uiResources: UIResources) {
    // The base init runs first, then the passport drawables are set.
    super.init(uiResources)
    setInitialFrontImageDrawable(getPassportFrontDrawable(context, uiResources))
    setInitialBackImageDrawable(getPassportBackDrawable(context, uiResources), true)
  }
}
