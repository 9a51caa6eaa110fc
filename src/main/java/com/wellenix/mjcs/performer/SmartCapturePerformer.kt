/*
 * Processes camera frames one at a time by giving each to a single reused task on a one-thread
 * pool and blocking until it completes. A non-null result goes to the scanner and ends scanning. A
 * null result or an input error asks for the next frame, and other failures are reported through
 * onError and end scanning. cancel replaces both the pool and executorId.
 */
package com.wellenix.mjcs.performer

import com.gbgplc.idscan.stickman.data.SmartCaptureError
import com.gbgplc.idscan.stickman.data.SmartCaptureInputError
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.MJCS
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Smart capture image performer.
 *
 * @param mScanner The scanner associated to this performer
 */
@Internal
class SmartCapturePerformer(private val mScanner: PerformerScannerContract.Scanner?) :
    PerformerScannerContract.Performer {

    /**
     * This is a var because cancel swaps in a new pool, and a pool that has been shut down accepts
     * no more tasks.
     */
    private var mPool: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * One instance serves every frame, so setFrame overwrites the previous frame's data.
     */
    private val mPerformTask: PerformerTask<SmartCaptureImage> = SmartCaptureImageProcessingTask()
    private var executorId: String =
        UUID.randomUUID().toString()

    init {
        MJCS.logD(TAG, "Construction Completed")
    }

    @Internal
    @Suppress("TooGenericExceptionCaught")
    override fun onFrameReady(frame: ByteArray, width: Int, height: Int): Boolean {
        MJCS.logD(TAG, "onFrameReady()")
        mPerformTask.setFrame(frame, width, height)
        mPerformTask.executorId = executorId
        try {
            MJCS.logD(TAG, "onFrameReady() -> Retrieve Result")
            val future: Future<SmartCaptureImage> = mPool.submit(mPerformTask)
            // Blocks the caller until processing ends, and exceptions thrown inside call arrive
            // wrapped in ExecutionException.
            val result = future.get()
            if (result != null) {
                MJCS.logD(TAG, "onFrameReady() -> Result")
                // Without a scanner, success never finishes, and a result whose task id no longer
                // matches because cancel ran meanwhile is dropped.
                if (mScanner != null && mPerformTask.executorId == executorId) {
                    mScanner.onPerformingFinished(result)
                    MJCS.logD(TAG, "onFrameReady() -> Result: FINISHED")
                    return FINISHED
                }
            }
            MJCS.logD(TAG, "onFrameReady() -> Result: CONTINUE")
            return CONTINUE
        } catch (e1: InterruptedException) {
            MJCS.logD(TAG, "onFrameReady() -> Interrupted Exception")
            // An interrupt or a cancellation ends scanning, with a fixed fallback message when the
            // exception has none.
            mScanner?.onError(e1.localizedMessage ?: "Unknown smart capture error")
            return FINISHED
        } catch (e3: CancellationException) {
            MJCS.logD(TAG, "onFrameReady() -> Cancellation Exception")
            mScanner?.onError(e3.localizedMessage ?: "Unknown smart capture error")
            return FINISHED
        } catch (e2: ExecutionException) {
            val cause = e2.cause
            if (cause is SmartCaptureError) {
                // Input errors reject only this frame, so the next frame is tried; other
                // SmartCaptureErrors stop scanning and are reported to the scanner.
                return if (cause is SmartCaptureInputError) {
                    CONTINUE
                } else {
                    MJCS.logD(TAG, "onFrameReady() -> SmartCaptureError ${cause.localizedMessage}")
                    mScanner?.onError(cause.localizedMessage ?: "Unknown smart capture error")
                    FINISHED
                }
            } else {
                MJCS.logD(TAG, "onFrameReady() -> Execution Exception")
                mScanner?.onError(e2.localizedMessage ?: "Unknown smart capture error")
                return FINISHED
            }
        }
    }

    override fun cancel() {
        // shutdownNow interrupts the worker and returns the tasks that never started, and those
        // that are Futures are cancelled.
        mPool.shutdownNow().forEach { (it as? Future<*>)?.cancel(true) }
        executorId = UUID.randomUUID().toString()
        mPool = Executors.newFixedThreadPool(1)
    }

    companion object {
        private const val TAG = "SmartCapturePerformer"
        /**
         * These are the return values of onFrameReady: false means keep sending frames, true means
         * scanning has ended.
         */
        private const val CONTINUE = false
        private const val FINISHED = true
    }
}
