package nl.galtatia.iddoc.connector.data.orchestration

/**
 * Represents the possible IProov Orchestration responses
 * @property verifyToken    Token for verification.
 * @property attemptsLeft   Amount of retries a user has left to perform a liveness check.
 */
abstract class IProovResponse(
        val verifyToken: String,
        val attemptsLeft: Int
): OrchestrationResponse
