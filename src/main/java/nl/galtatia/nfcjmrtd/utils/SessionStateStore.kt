/*
 * Keeps a per-session record of NFC access attempts, the access key and resume data inside the
 * ReadIDSession itself, stored through ReadIDSessionInternalStateProxy under the "NFCState" key.
 * Every write goes through updateState, which loads the stored SessionState or a fresh one,
 * changes it and stores it back. Reads use the same loader but store nothing. Access results are
 * filed under the current attempt number, so incrementAttemptCount must be called between
 * attempts, or a later record replaces the earlier one.
 */
package nl.galtatia.nfcjmrtd.utils

import java.io.Serializable
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.AccessControlType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy
import org.jmrtd.AccessKeySpec

object SessionStateStore {
    fun recordAccess(
        readIDSession: ReadIDSession,
        type: AccessControlType,
        accessControlStatus: AccessControlStatus,
        readerStatus: ReaderStatus
    ) {
        // Keyed by attemptCount rather than appended: two calls while the count is 2 leave only
        // the second summary.
        updateState(readIDSession) { state ->
            state.accessAttempts[state.attemptCount] = AccessControlSummary(
                type,
                accessControlStatus,
                readerStatus
            )
        }
    }

    fun getAttemptCount(readIDSession: ReadIDSession): Int {
        return getSessionState(readIDSession).attemptCount
    }

    fun getResumeState(readIDSession: ReadIDSession): Serializable? {
        return getSessionState(readIDSession).resumeState
    }

    fun incrementAttemptCount(readIDSession: ReadIDSession) {
        updateState(readIDSession) { state ->
            state.attemptCount++
        }
    }

    /**
     * Counts only when a resume state is set, but returns the total either way; with no resume
     * state it returns the unchanged count, e.g. 0.
     */
    fun recordResumeAttempt(readIDSession: ReadIDSession): Int {
        updateState(readIDSession) { state ->
            if (state.resumeState != null)
                state.resumeAttempts += 1
        }
        return getSessionState(readIDSession).resumeAttempts
    }

    /**
     * True as soon as any recorded attempt counts as failed under isFailedAttempt; an empty map
     * gives false.
     */
    fun hasFailedAccess(readIDSession: ReadIDSession): Boolean {
        val state = getSessionState(readIDSession)
        val attempts = state.accessAttempts.values
        for (attempt in attempts) {
            if (isFailedAttempt(attempt))
                return true
        }

        return false
    }

    fun getAccessKey(readIDSession: ReadIDSession): AccessKeySpec? {
        return getSessionState(readIDSession).accessKey
    }

    fun setAccessKey(accessKey: AccessKeySpec, readIDSession: ReadIDSession) {
        updateState(readIDSession) { state ->
            state.accessKey = accessKey
        }
    }

    fun setResumeState(readIDSession: ReadIDSession, resumeState: Serializable?) {
        updateState(readIDSession) { state ->
            state.resumeState = resumeState
        }
    }

    private fun getSessionState(readIDSession: ReadIDSession): SessionState {
        // Anything stored under the key that is not a SessionState is ignored and is replaced by
        // an empty state on the next write.
        val existingState = ReadIDSessionInternalStateProxy.getInternalState(readIDSession, "NFCState")

        if (existingState is SessionState)
            return existingState

        return SessionState()
    }

    private fun updateState(readIDSession: ReadIDSession, action: (SessionState) -> Unit) {
        val state = getSessionState(readIDSession)
        action(state)
        // Storing back is needed, because a state that getSessionState creates for a session with
        // nothing stored exists only inside this call until it is set here.
        ReadIDSessionInternalStateProxy.setInternalState(readIDSession, "NFCState", state)
    }

    // Failed: present but rejected for a reason other than insufficient credentials,
    // or the chip application could not be selected at all.
    private fun isFailedAttempt(accessAttempt: AccessControlSummary?): Boolean {
        if (accessAttempt == null)
            return false

        val verdict = accessAttempt.verdict
        val reason = accessAttempt.reasonCode

        // A success verdict wins, even when the reader status shows a fatal error.
        if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED == verdict)
            return false

        // Insufficient credentials are not a failure at this step, so the reader status check
        // below decides.
        if (AccessControlStatus.Verdict.PRESENT_FAILED == verdict
            && AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS != reason
        ) {
            return true
        }

        val result = accessAttempt.readerStatus
        val resultReason = result.reason

        // Otherwise only a fatal reader status whose reason is COULD_NOT_SELECT_AID counts as
        // failed.
        return ReaderStatus.FAILED_FATAL == result && ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID == resultReason
    }

    /**
     * Holds all values for one session and is stored back as a whole on each update.
     */
    internal class SessionState : Serializable {
        var attemptCount = 0
        /**
         * Maps an attempt number to its summary; the number is attemptCount at the moment of
         * recording.
         */
        val accessAttempts = HashMap<Int, AccessControlSummary>()
        var accessKey: AccessKeySpec? = null
        var resumeState: Serializable? = null
        var resumeAttempts = 0
    }
}
