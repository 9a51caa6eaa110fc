package com.wellenix.idfb.liveness.models

import com.wellenix.idfb.liveness.R

/**
 * Value 2 is unused, so codes are not contiguous; localizedName holds a string resource id, not
 * text.
 */
enum class Result(val value: Int, val localizedName: Int) {
    /**
     * Session is not passed
     */
    Failed(0, R.string.result_failed),

    /**
     * Session is passed
     */
    Passed(1, R.string.result_passed),

    /**
     * An error happened
     */
    Interrupted(3, R.string.result_interrupted),

    /**
     * Unknown result
     */
    Undefined(4, R.string.result_undefined);

    companion object {
        /**
         * Unmatched values, including 2, resolve to Undefined rather than throwing.
         */
        fun get(value: Int): Result {
            return Result.values().firstOrNull { it.value == value } ?: Undefined
        }
    }
}
