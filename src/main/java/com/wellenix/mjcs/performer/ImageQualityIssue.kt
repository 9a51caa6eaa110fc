/*
 * Names four frame quality problems, each with a priority from 0 to 3, and maps the string check
 * keys from the capture library's quality result onto them.
 */
package com.wellenix.mjcs.performer

enum class ImageQualityIssue(val priority: Int) {
    NOT_IN_FRAME(0),
    LOW_RES(1),
    BLUR(2),
    GLARE(3);

    companion object {
        private const val KEY_GLARE = "GlareCheck"
        private const val KEY_BLUR = "BlurCheck"
        private const val KEY_LOW_RESOLUTION = "LowResolutionCheck"
        private const val KEY_IS_FULLY_IN_FRAME = "FullDocumentInViewCheck"

        /**
         * Matching is exact and case-sensitive, and any other key throws, which aborts mapping the
         * whole result.
         */
        fun of(key: String): ImageQualityIssue =
            when (key) {
                KEY_GLARE -> GLARE
                KEY_BLUR -> BLUR
                KEY_LOW_RESOLUTION -> LOW_RES
                KEY_IS_FULLY_IN_FRAME -> NOT_IN_FRAME
                else -> throw IllegalArgumentException("Unknown image quality issue key: $key")
            }
    }
}
