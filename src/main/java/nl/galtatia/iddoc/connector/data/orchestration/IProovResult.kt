/*
 * Specializes OrchestrationResult for IProovResponse subtypes, and iproovResponse exposes the
 * protected, nullable response publicly.
 */
package nl.galtatia.iddoc.connector.data.orchestration

class IProovResult<T : IProovResponse> (state: OrchestrationResult.State, response: T?, error: ErrorResponse?):
    OrchestrationResult<T>(state, response, error) {
    val iproovResponse = orchestrationResponse
}
