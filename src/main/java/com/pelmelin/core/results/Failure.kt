/*
 * Holds one failure's reason, optional screen, time on screen and NFC attempt count; Java callers
 * read the count through getNFCAttempts().
 */
package com.pelmelin.core.results

public class Failure(
    public val failureReason: FailureReason,
    public val screen: Screen?,
    private val didUserSkip: Boolean,
    public val timeOnScreen: Long,
    @get:JvmName("getNFCAttempts")
    public val nfcAttempts: Int
) {
    public fun didUserSkip(): Boolean {
        return didUserSkip
    }
}
