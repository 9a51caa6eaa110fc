package com.wellenix.mjcs.performer

import java.util.concurrent.Callable

/**
 * The calling task to perform an operation on the frame
 */
/**
 * Perform task will process the frame and return an object.
 *
 * @param <T> The result type returned by this {@code PerformerTask's} {@code call} method.
 */
abstract class PerformerTask<T> : Callable<T> {
    /**
     * The executor ID of this task in scope of the executor service
     */
    lateinit var executorId: String

    /**
     * This holds the frame set by setFrame; reading it before setFrame throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFrame: ByteArray

    var mWidth: Int = 0

    var mHeight: Int = 0

    /**
     * Set the frame to process
     * @param frame The frame to process
     * @param width The frame width
     * @param height The frame height
     */
    fun setFrame(frame: ByteArray, width: Int, height: Int) {
        mFrame = frame
        mWidth = width
        mHeight = height
    }
}
