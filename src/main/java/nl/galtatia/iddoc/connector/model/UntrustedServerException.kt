/*
 * Raised by MRTDSessionManager when the server certificate is missing or matches no pinned key.
 */
package nl.galtatia.iddoc.connector.model

class UntrustedServerException : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
