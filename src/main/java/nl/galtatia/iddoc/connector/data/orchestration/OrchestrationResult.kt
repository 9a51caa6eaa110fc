/*
 * Base result that pairs a State with an optional typed response and an optional ErrorResponse.
 * Nothing ties the state to which of these is null.
 */
package nl.galtatia.iddoc.connector.data.orchestration

abstract class OrchestrationResult<T: OrchestrationResponse> (
    val state: State,
    protected val orchestrationResponse: T?,
    val orchestrationError: ErrorResponse?
) {
    enum class State {
        INIT,
        IN_PROGRESS,
        AWAITING_RESULT,
        COMPLETE,
        ERROR
    }
}
