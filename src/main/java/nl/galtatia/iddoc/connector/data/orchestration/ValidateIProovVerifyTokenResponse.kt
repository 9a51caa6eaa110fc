/*
 * Extends IProovResponse with three non-null outcome flags and a reason string, which may be null.
 */
package nl.galtatia.iddoc.connector.data.orchestration

  class ValidateIProovVerifyTokenResponse(
    verifyToken: String,
    attemptsLeft: Int,
    val isFrameAvailable: Boolean,
    val isPassed: Boolean,
    val isChecked: Boolean,
    val reason: String?
): IProovResponse(verifyToken, attemptsLeft)
