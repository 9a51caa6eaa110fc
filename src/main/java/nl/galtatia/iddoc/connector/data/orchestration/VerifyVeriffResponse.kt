/*
 * Binds OrchestrationResult to VeriffResponse and exposes the protected, nullable response
 * publicly as veriffResponse.
 */
package nl.galtatia.iddoc.connector.data.orchestration

class VerifyVeriffResponse (
    state: OrchestrationResult.State,
    response: VeriffResponse?,
    error: ErrorResponse?
) : OrchestrationResult<VeriffResponse> (state, response, error) {
    val veriffResponse = orchestrationResponse
}
