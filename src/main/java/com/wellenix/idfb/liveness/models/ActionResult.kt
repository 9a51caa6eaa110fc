package com.wellenix.idfb.liveness.models

import com.wellenix.idfb.liveness.R

/**
 * This enum contains possible action's events.
 *
 * @property value The value can be 0 for [Failed], 1 for [Passed], 2 for [ActionTimedOut], 3 for [Interrupted], 4 for [Undefined]
 * @property localizedName String resource id of the localized action result name
 */
enum class ActionResult(val value: Int, val localizedName: Int) {
    /**
     * Action was completed with failed result
     */
    Failed(0, R.string.action_result_failed),

    /**
     * Action was completed with passed result
     */
    Passed(1, R.string.action_result_passed),

    /**
     * Action was timed out
     */
    ActionTimedOut(2, R.string.result_action_timeout),

    /**
     * Action was interrupted
     */
    Interrupted(3, R.string.action_result_interrupted),

    /**
     * Action wasn't started yet or currently does not have any status
     */
    Undefined(4, R.string.action_result_undefined);

    internal companion object {
        /**
         * Unknown values map to Undefined instead of throwing, so reading never fails on an
         * unexpected number.
         */
        fun get(value: Int): ActionResult = values().firstOrNull { it.value == value } ?: Undefined
    }
}
