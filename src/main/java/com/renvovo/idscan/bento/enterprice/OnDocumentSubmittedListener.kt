package com.renvovo.idscan.bento.enterprice

/**
 * Receives the answer of an upload or a liveness submission.
 */
interface OnDocumentSubmittedListener {
    /**
     * The response is nullable, so a handler must cope with an empty answer.
     */
    fun onDocumentUploadedResponse(response: ResponseUpload?)
    fun onError(code: Int, message: String)
}
