package nl.galtatia.iddoc.connector.api

import nl.galtatia.mrtd.util.ErrorHandler

/**
 * Implemented by whatever holds scan results that can be sent to the backend exactly through
 * commit.
 */
interface Committable {

    /**
     * Commits the current scan results.
     *
     * @param completionHandler Handler that is called when the commit has successfully completed.
     * @param errorHandler      Handler that is called when the commit has failed.
     */
    fun commit(completionHandler: CompletionHandler, errorHandler: ErrorHandler)

    /**
     * Gets the commit status.
     *
     * @return The commit status.
     */
    val commitStatus: CommitStatus?
    enum class CommitStatus {
        // Expected order is UNCOMMITTED, then SENDING, then COMMITTED.
        UNCOMMITTED,
        SENDING,
        COMMITTED
    }
}
