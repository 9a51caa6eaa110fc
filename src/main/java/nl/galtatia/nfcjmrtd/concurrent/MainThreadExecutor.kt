/*
 * Runs each submitted task on the Android main thread by posting it to a main-looper handler, so
 * it never runs inline on the caller's thread.
 */
package nl.galtatia.nfcjmrtd.concurrent

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(runnable: Runnable) {
        handler.post(runnable)
    }
}
