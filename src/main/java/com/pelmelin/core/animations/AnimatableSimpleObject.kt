package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet

/**
 * A plain animated object with only the images it is given.
 */
internal class AnimatableSimpleObject @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AnimatableObject(context, attrs, defStyleAttr)
