/*
 * Wraps android.util.Log so that errors always print, while warnings, debug and info messages
 * print only when the current flow has debugging on; verbose calls do nothing.
 */
package com.pelmelin.core.utils

import android.util.Log
import com.pelmelin.core.ReadIDData

internal object LogUtils {

    /**
     * Read on every call, so switching debugging takes effect at once; having no flow, or an
     * IllegalStateException while reading it, counts as off.
     */
    private val isDebugEnabled: Boolean
        get() {
            return try {
                return ReadIDData.flow?.isDebugEnabled ?: false
            } catch (e: IllegalStateException) {
                false
            }
        }

    /**
     * Only this overload is static for Java callers; a null message is logged as an empty string.
     */
    @JvmStatic
    fun e(tag: String?, message: String?) {
        Log.e(tag, message ?: "")
    }

    fun e(tag: String?, message: String?, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    fun w(tag: String?, message: String?) {
        if (isDebugEnabled) {
            Log.w(tag, message ?: "")
        }
    }

    fun w(tag: String?, message: String?, throwable: Throwable?) {
        if (isDebugEnabled) {
            Log.w(tag, message, throwable)
        }
    }

    fun d(tag: String?, message: String?) {
        if (isDebugEnabled) {
            Log.d(tag, message ?: "")
        }
    }

    fun d(tag: String?, message: String?, throwable: Throwable?) {
        if (isDebugEnabled) {
            Log.d(tag, message, throwable)
        }
    }

    fun i(tag: String?, message: String?) {
        if (isDebugEnabled) {
            Log.i(tag, message ?: "")
        }
    }

    fun i(tag: String?, message: String?, throwable: Throwable?) {
        if (isDebugEnabled) {
            Log.i(tag, message, throwable)
        }
    }

    // Verbose logging is disabled
    fun v(tag: String?, message: String?) {
    }

    fun v(tag: String?, message: String?, throwable: Throwable?) {
    }
}
