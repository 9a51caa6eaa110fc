package com.wellenix.idfb.liveness.models

enum class FailureReason(val value: Int) {
    /**
     * No failure. Session is not passed because user is still doing specific action.
     */
    NONE(0),

    /**
     * Performing action timeout action finished because of no action performed.
     */
    TIMEOUT_ACTIONS(1),

    /**
     * More bad actions than allowed configured reached.
     */
    BAD_ACTIONS(2),

    /**
     * More jumps than allowed configured reached.
     */
    JUMPS_DETECTED(3),

    /**
     * Impossible to do all expressions as requested by the session
     */
    FAILED_EXPRESSIONS(4);

    companion object {
        /**
         * Maps stored integers back to reasons; any unknown value, including negatives, falls back
         * to NONE rather than throwing, so an unrecognised code reads as no failure.
         */
        fun get(value: Int): FailureReason {
            return when(value) {
                0 -> NONE
                1 -> TIMEOUT_ACTIONS
                2 -> BAD_ACTIONS
                3 -> JUMPS_DETECTED
                4 -> FAILED_EXPRESSIONS
                else -> NONE
            }
        }
    }
}
