/*
 * Measures intervals in milliseconds from SystemClock.uptimeMillis, which pauses during deep
 * sleep; for example, marks taken at 1200 and 1500 give elapsedSince 300.
 */
package nl.galtatia.nfcjmrtd.utils

import android.os.SystemClock

object ElapsedClock {
    
    @JvmStatic
    fun now(): ElapsedMark {
        return ElapsedMark(SystemClock.uptimeMillis())
    }

    class ElapsedMark(private val uptimeMillis: Long) {
        fun elapsedSince(earlierTime: ElapsedMark): Long {
            return uptimeMillis - earlierTime.uptimeMillis
        }
    }
}
