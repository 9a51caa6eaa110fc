package com.pelmelin.core.animations

/**
 * Where the touch point sits on an animated object, as offsets from its centre in fractions of the
 * main image width and height.
 */
interface TouchPointLocation {
    /**
     * Zero on both axes puts the touch point at the object's centre.
     */
    val offsetXPercentage: Float
    val offsetYPercentage: Float
}
