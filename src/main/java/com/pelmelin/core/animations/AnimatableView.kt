package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes

/**
 * An animated card-shaped document (identity card or driving licence).
 */
internal open class AnimatableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AnimatableDocument(context, attrs, defStyleAttr) {

    /**
     * A TD1 card is turned over around its vertical axis, so its back image is mirrored to read
     * the right way round once flipped.
     */
    override fun setInitialBackImageResource(@DrawableRes imageResource: Int, isIdentityCardTd1: Boolean) {
        // Only delegates: both arguments reach the superclass unchanged, so this override adds no
        // behaviour of its own.
        super.setInitialBackImageResource(imageResource, isIdentityCardTd1)
    }
}
