package com.renvovo.idscan.bento.enterprice.listeners

/**
 * Receives the answer of one EnterpriseService call.
 */
interface EnterpriseServiceListener<T> {
    /**
     * The response is nullable even on success, so check it before use.
     */
    fun onSuccess(response: T?)
    fun onError(code: Int, message: String)
}
