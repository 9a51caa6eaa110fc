package com.renvovo.idscan.bento.enterprice.journey

/**
 * The server's verdict on an uploaded document image, one status per check.
 */
data class ImageQualityCheck(
    val glareCheck: ImageQualityCheckStatus,
    val blurCheck: ImageQualityCheckStatus,
    val lowResolutionCheck: ImageQualityCheckStatus,
    val fullDocumentInViewCheck: ImageQualityCheckStatus
) {
    /**
     * Matching ignores case, so "passed" and "PASSED" both give PASSED, while "Pass" gives
     * UNDEFINED.
     */
    enum class ImageQualityCheckStatus(val value: String) {
        PASSED("Passed"),
        FAILED("Failed"),
        SKIPPED("Skipped"),
        UNDEFINED("Undefined");

        companion object {
            /** A check the server did not report, or reported under another name, is UNDEFINED. */
            fun getEnumByString(value: String?): ImageQualityCheckStatus =
                values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: UNDEFINED
        }
    }
}
