package com.renvovo.idscan.bento.enterprice.journey

/**
 * Which attempt at a step the server asks for (no suffix, ":SECONDSCAN" or ":THIRDSCAN").
 */
enum class RequiredActionAttempted {
    /**
     * The default held by Action.attempt.
     */
    REQUIRED_ACTION_FIRST_ATTEMPT,
    REQUIRED_ACTION_SECOND_ATTEMPT,
    REQUIRED_ACTION_THIRD_ATTEMPT
}
