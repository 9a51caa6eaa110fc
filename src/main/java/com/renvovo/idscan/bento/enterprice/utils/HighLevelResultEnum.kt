package com.renvovo.idscan.bento.enterprice.utils

/**
 * A journey's overall result as the server names it.
 */
enum class HighLevelResultEnum(val value: String) {
    /**
     * Matching ignores case, so "passed" from the server still maps to PASSED.
     */
    PASSED("Passed"),
    REFER("Refer"),
    NOT_SUPPORTED("NotSupported"),
    EXPIRED("Expired"),
    UNDEFINED("Undefined");

    companion object {
        /** Null when the server sent no result or one not listed here. */
        fun getEnumByString(value: String?): HighLevelResultEnum? =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
