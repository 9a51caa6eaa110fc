package com.wellenix.idfb.liveness

import android.util.Log
import java.io.IOException

/**
 * The liveness log: each line goes to logcat and, once [Logger.file] names a file, is appended to it.
 */
internal fun createLogger(): com.wellenix.bento.logger.Logger = object : com.wellenix.bento.logger.Logger {
    override fun log(message: String) {
        Log.d("Liveness", message)
        val file = Logger.file
        // With an empty path, the line goes to logcat only.
        if (file.path.isEmpty()) return
        try {
            file.appendText(message + "\n")
        } catch (e: IOException) {
            // A write failure is logged and dropped, so log never throws IOException.
            Log.w("Liveness", "Log file not writable: ${e.localizedMessage}")
        }
    }
}
