/*
 * Fourteen reasons a Failure can carry, covering session, connection, SSL, NFC, camera permission,
 * document and user-cancel causes.
 */
package com.pelmelin.core.results

public enum class FailureReason {
    BACKGROUND_TIMEOUT,
    SESSION_EXPIRED,
    AUTHORISATION_ERROR,
    SERVER_SESSION_ERROR,
    SSL_ERROR,
    NFC_ACCESS_CONTROL_ERROR,
    CONNECTION_ERROR,
    NFC_ERROR,
    USER_CANCELLED,
    CAMERA_PERMISSION_DENIED,
    NO_CHIP,
    UNSUPPORTED_DOCUMENT,
    WRONG_DOCUMENT_TYPE,
    TOO_MANY_REQUESTS
}
