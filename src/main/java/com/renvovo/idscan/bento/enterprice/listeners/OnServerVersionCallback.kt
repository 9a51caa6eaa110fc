/*
 * Callback pair for the server version request: the version info, or an error code and message.
 */
package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo

/**
 * Receives the server's version information.
 */
interface OnServerVersionCallback {
    fun onSuccess(info: ResponseVersionInfo)
    fun onError(code: Int, message: String)
}
