/*
 * Creates threads that first apply the Android priority given to the factory and then run the
 * submitted task.
 */
package nl.galtatia.nfcjmrtd.concurrent

import android.util.Log
import java.util.concurrent.ThreadFactory

class PriorityThreadFactory(private val priority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        // The priority is set from inside the new thread, since setThreadPriority(int) acts on the
        // calling thread; a failure is only logged and the task still runs.
        val wrapperRunnable = Runnable {
            try {
                android.os.Process.setThreadPriority(priority)
            } catch (t: Throwable) {
                Log.e("ReadThreadFactory", t.message ?: "", t)
            }
            runnable.run()
        }
        return Thread(wrapperRunnable)
    }
}
