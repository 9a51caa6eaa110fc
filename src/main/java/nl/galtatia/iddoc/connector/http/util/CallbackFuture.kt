/*
 * Runs a Callable as a FutureTask and hands its outcome once to a success or error handler, either
 * on the main thread or on the thread that finished the task. FutureTask calls done() when the
 * task ends, and setCallbacks also calls done() if the task has already ended, so handlers that
 * are set late still fire. Both paths lock on handler. done() clears the handlers after
 * dispatching, so a second call to done() has nothing left to deliver.
 */
package nl.galtatia.iddoc.connector.http.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import nl.galtatia.mrtd.util.Completable
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler

class CallbackFuture<T>(callable: Callable<T>) : FutureTask<T>(callable), Completable<T> {
    private var successHandler: SuccessHandler<T>? = null
    private var errorHandler: ErrorHandler? = null
    private var callOnUiThread = true
    /**
     * Posts callbacks to the main looper, and also serves as the lock that guards the callback
     * fields.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun dispatchResult() {
        try {
            deliverSuccess()
        } catch (e: InterruptedException) {
            // Interrupted while waiting for the result, nothing to deliver
        } catch (e: ExecutionException) {
            deliverError(e)
        }
    }

    fun setCallbacks(successHandler: SuccessHandler<T>?, errorHandler: ErrorHandler?, callOnUiThread: Boolean) {
        synchronized(handler) {
            this.successHandler = successHandler
            this.errorHandler = errorHandler
            this.callOnUiThread = callOnUiThread
            // Covers a task that finished before the handlers were set.
            if (isDone) done()
        }
    }

    override fun andThen(successHandler: SuccessHandler<T>, errorHandler: ErrorHandler) {
        setCallbacks(successHandler, errorHandler, true)
    }

    override fun cancel() {
        cancel(true)
    }

    override fun done() {
        synchronized(handler) {
            // A cancelled task delivers nothing to either handler.
            if (!isCancelled) {
                dispatchResult()
            }
            successHandler = null
            errorHandler = null
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun deliverSuccess() {
        // Keep a reference, the field is cleared before a posted callback runs
        val successHandler = this.successHandler
        if (successHandler != null) {
            // Does not block, because done() is reached only after the task has finished.
            val o = get()
            if (callOnUiThread) {
                handler.post { successHandler.onSuccess(o) }
            } else {
                successHandler.onSuccess(o)
            }
        }
    }

    private fun deliverError(e: ExecutionException) {
        // Keep a reference, the field is cleared before a posted callback runs
        val errorHandler = this.errorHandler
        if (errorHandler != null) {
            if (callOnUiThread) {
                // The handler receives the callable's own exception, unwrapped from the
                // ExecutionException.
                handler.post { errorHandler.onError(e.cause) }
            } else {
                errorHandler.onError(e.cause)
            }
        }
    }
}
