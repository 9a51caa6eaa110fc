/*
 * Holds one process-wide fixed-size background thread pool, whose threads come from
 * PriorityThreadFactory at background priority, together with a main-thread executor for handing
 * results back. Callers obtain it through getInstance.
 */
package nl.galtatia.nfcjmrtd.concurrent

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolHolder private constructor(timeoutMs: Long) {
    val executor: ThreadPoolExecutor
    val mainExecutor: Executor

    init {
        val factory: ThreadFactory = PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        // Core and maximum sizes are equal, so the pool size is fixed: with 4 processors it keeps
        // 8 threads, and further tasks wait in the unbounded queue.
        val threads = cpuCount * 2
        executor = ThreadPoolExecutor(
            threads, threads, timeoutMs,
            TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
            factory
        )
        mainExecutor = MainThreadExecutor()
    }

    companion object {
        private val cpuCount = Runtime.getRuntime().availableProcessors()
        private var instance: ThreadPoolHolder? = null

        /**
         * timeoutMs only matters on the call that creates the instance; later calls return the
         * existing holder unchanged.
         */
        fun getInstance(timeoutMs: Long): ThreadPoolHolder {
            if (instance == null) {
                synchronized(ThreadPoolHolder::class.java) {
                    instance = ThreadPoolHolder(timeoutMs)
                }
            }
            return instance!!
        }
    }
}
