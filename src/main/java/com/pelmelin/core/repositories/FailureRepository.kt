/*
 * Builds failure records and keeps the latest one in ReadIDDataRepository. startScreen marks when
 * a screen began. updateFailure turns a reason and screen into a Failure, times it from that mark
 * and stores it. clearFailure removes the stored failure.
 */
package com.pelmelin.core.repositories

import android.os.SystemClock

import com.pelmelin.core.results.Failure
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen

internal class FailureRepository(private val readIDDataRepository: ReadIDDataRepository) {

    /**
     * Zero means startScreen was never called, so time on screen is reported as 0.
     */
    private var startTime: Long = 0

    private fun createFailure(
        failureReason: FailureReason,
        screen: Screen,
        nfcAttempts: Int = 0,
        didUserSkip: Boolean = false
    ): Failure {
        val failure = readIDDataRepository.getFailure()

        return if (failureReason == FailureReason.USER_CANCELLED && failure != null) {
            // A cancel after an earlier failure keeps that failure and only adds the skip flag.
            Failure(
                failure.failureReason,
                failure.screen,
                didUserSkip or failure.didUserSkip(),
                failure.timeOnScreen,
                failure.nfcAttempts
            )
        } else {
            // With no stored failure, a cancel also lands here and is recorded as USER_CANCELLED
            // itself. Example: startScreen at 10000 ms and a failure at 13500 ms gives 3500 ms on
            // screen.
            Failure(
                failureReason,
                screen,
                didUserSkip,
                if (startTime != 0L) SystemClock.elapsedRealtime() - startTime else 0L,
                nfcAttempts
            )
        }
    }

    fun clearFailure() {
        readIDDataRepository.setFailure(null)
    }

    val failure: Failure?
        get() = readIDDataRepository.getFailure()

    // Records the start of the current screen, used for the time on screen.
    fun startScreen() {
        this.startTime = SystemClock.elapsedRealtime()
    }

    fun updateFailure(
        failureReason: FailureReason,
        screen: Screen,
        nfcAttempts: Int = 0,
        didUserSkip: Boolean = false
    ): Failure {
        return createFailure(failureReason, screen, nfcAttempts, didUserSkip).apply {
            readIDDataRepository.setFailure(this)
        }
    }
}
