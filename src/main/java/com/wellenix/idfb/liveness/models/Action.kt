package com.wellenix.idfb.liveness.models

import com.wellenix.idfb.liveness.R

/**
 * Action type identifier
 */
enum class Action(val value: Int, val localizedName: Int) {
    /**
     * Smile action identifier
     */
    Smile(0, R.string.action_smile),

    /**
     * Frown action identifier
     */
    Frown(1, R.string.action_frown),

    /**
     * Tilt face left action identifier
     */
    TiltLeft(2, R.string.action_tilt_left),

    /**
     * Tilt face right action identifier
     */
    TiltRight(3, R.string.action_tilt_right),

    /**
     * Tilt face up action identifier
     */
    TiltUp(4, R.string.action_tilt_up),

    /**
     * Tilt face down action identifier
     */
    TiltDown(5, R.string.action_tilt_down),

    /**
     * Tilt face in front of the camera action identifier
     */
    TiltStraight(6, R.string.action_tilt_straight),

    /**
     * No action identifier
     */
    NoAction(7, R.string.action_no_action);

    companion object {
        /**
         * Unknown values map to NoAction instead of throwing.
         */
        fun get(value: Int): Action = values().firstOrNull { it.value == value } ?: NoAction
        /**
         * This mirrors left and right tilts, for example value 2 (TiltLeft) gives TiltRight; every
         * other value, including unknown ones, maps as get does.
         */
        internal fun getFlipped(value: Int): Action {
            return when (get(value)) {
                TiltLeft -> TiltRight
                TiltRight -> TiltLeft
                else -> get(value)
            }
        }
    }
}
