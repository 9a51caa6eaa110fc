package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet

/**
 * An animated identity document (passport, card or licence) in the instructions.
 */
internal open class AnimatableDocument @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AnimatableObject(context, attrs, defStyleAttr)
