/*
 * Writes level-filtered, tagged lines through a lazily created logger and can reset the log file
 * to empty.
 */
package com.wellenix.idfb.liveness

import com.wellenix.bento.annotation.Beta
import com.wellenix.idfb.liveness.models.LoggingLevel
import java.io.File
import java.io.IOException

internal object Logger {
    private const val TAG = "Liveness"
    var level: LoggingLevel = LoggingLevel.Debug
    var file: File = File("")

    /**
     * A null logger turns every log call into a no-op.
     */
    private val logger: com.wellenix.bento.logger.Logger? by lazy {
        createLogger()
    }

    @JvmStatic
    private fun log(message: String) = try {
        logger?.log(message)
    } catch (e: NoClassDefFoundError) {
    } catch(e: NullPointerException) {

    }

    @Beta
    @JvmStatic
    internal fun logI(className: String, message: String) {
        // Info lets all four kinds through, Debug drops info lines, Warning keeps warnings and
        // errors, and any other level keeps errors only.
        when (level) {
            LoggingLevel.Info -> log("I/ $TAG / $className : $message")
            else -> {}
        }
    }

    @Beta
    @JvmStatic
    internal fun logD(className: String, message: String) {
        when (level) {
            LoggingLevel.Info, LoggingLevel.Debug -> log("D/ $TAG / $className : $message")
            else -> {}
        }
    }


    @Beta
    @JvmStatic
    internal fun logW(className: String, message: String) {
        when (level) {
            LoggingLevel.Info, LoggingLevel.Debug, LoggingLevel.Warning -> log("W/ $TAG / $className : $message")
            else -> {}
        }
    }


    @Beta
    @JvmStatic
    internal fun logE(className: String, message: String) {
        // Errors bypass the level check.
        log("E/ $TAG / $className : $message")
    }

    @Beta
    @JvmStatic
    internal fun clearLog(): Boolean {
        // Returns true only if both the delete and the re-creation succeed; an IOException from
        // createNewFile gives false.
        var isLogCleared = file.deleteRecursively()
        if (isLogCleared) {
            isLogCleared = false

            try {
                isLogCleared = file.createNewFile()
            } catch (e: IOException) {
            }
        }

        return isLogCleared
    }
}
