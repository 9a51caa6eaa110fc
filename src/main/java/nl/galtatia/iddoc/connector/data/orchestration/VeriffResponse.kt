/*
 * Every field here is nullable, including the status, reason code and reason in the nested
 * VeriffVerification. Callers must therefore handle values that are absent.
 */
package nl.galtatia.iddoc.connector.data.orchestration

class VeriffResponse(
    val status: String?,
    val code: Int?,
    val message: String?,
    val verification: VeriffVerification?
) : OrchestrationResponse {
    class VeriffVerification(
        val status: String?,
        val reasonCode: Int?,
        val reason: String?
    )
}
