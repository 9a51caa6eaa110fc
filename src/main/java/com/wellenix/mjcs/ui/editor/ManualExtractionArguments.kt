package com.wellenix.mjcs.ui.editor

/**
 * Argument keys of [ManualExtractionFragment].
 */
object ManualExtractionArguments {
    /** Degrees the finished image is turned clockwise. */
    const val EXTRA_ROTATION = "manual_extraction_rotation"
    /** Whether the image is cut to the bounds (else only turned and scaled). */
    const val EXTRA_IS_CROPPED = "manual_extraction_is_cropped"
    /** The longest edge the finished image may have; 0 keeps its size. */
    const val EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT = "manual_extraction_max_edge"
}
