/*
 * Holds a numeric code, a message and a list of ErrorResponseError entries.
 */
package nl.galtatia.iddoc.connector.data.orchestration

class ErrorResponse(
    val code: Int,
    val message: String,
    val errors: List<ErrorResponseError>
)
