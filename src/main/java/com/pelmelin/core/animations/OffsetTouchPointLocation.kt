package com.pelmelin.core.animations

/**
 * Fixed touch point offsets, as fractions of the main image width and height.
 */
class OffsetTouchPointLocation(
    private val xPercentage: Float,
    private val yPercentage: Float
) : TouchPointLocation {
    override fun getOffsetXPercentage(): Float {
        return xPercentage
    }

    override fun getOffsetYPercentage(): Float {
        return yPercentage
    }
}
