/*
 * A TouchPointLocation returning fixed X and Y offsets, read in reset as fractions of the main
 * image size.
 */
package com.pelmelin.core.animations

class OffsetTouchPointLocation(
    private val xPercentage: Float,
    private val yPercentage: Float
) : TouchPointLocation {
    override val offsetXPercentage: Float
        get() = xPercentage

    override val offsetYPercentage: Float
        get() = yPercentage
}
