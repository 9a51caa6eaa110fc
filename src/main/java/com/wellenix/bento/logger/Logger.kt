package com.wellenix.bento.logger

/**
 * Where an SDK's log lines go.
 */
interface Logger {
    /**
     * Each call carries one message; the implementation picks its destination.
     */
    fun log(message: String)
}
