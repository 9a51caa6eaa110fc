/*
 * Animatable view that starts with the driving licence front and back drawables, set straight from
 * its constructor.
 */
package com.pelmelin.core.animations

import android.content.Context
import android.util.AttributeSet
import com.pelmelin.core.R

internal class AnimatableDrivingLicence : AnimatableView {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        setInitialFrontImageResource(R.drawable.readid_svg_driving_licence_front)
        setInitialBackImageResource(R.drawable.readid_svg_driving_licence_back)
    }
}
