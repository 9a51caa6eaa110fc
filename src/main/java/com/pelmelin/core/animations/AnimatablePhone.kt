package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet

/**
 * The animated phone of the NFC instructions; its touch point marks the NFC antenna.
 */
open class AnimatablePhone @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AnimatableObject(context, attrs, defStyleAttr)
