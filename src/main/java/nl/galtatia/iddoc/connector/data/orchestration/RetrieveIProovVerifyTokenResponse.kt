/*
 * An IProovResponse that adds an optional riskProfile and pod to the token and the attempt count.
 */
package nl.galtatia.iddoc.connector.data.orchestration

class RetrieveIProovVerifyTokenResponse(
    verifyToken: String,
    attemptsLeft: Int,
    val riskProfile: String?,
    val pod: String?
): IProovResponse(verifyToken, attemptsLeft)
