package nl.galtatia.iddoc.connector.data.orchestration

/**
 * One entry of the "errors" array of an error body.
 */
class ErrorResponseError(
    val reason: String,
    val message: String
)
