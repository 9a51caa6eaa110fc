/*
 * Wraps a LogMessage so it can be stored as a Serializable value in a session's internal state.
 * The wrapped message is marked transient, so Java serialization of the holder leaves it out.
 */
package nl.galtatia.logging.android

import com.google.gson.Gson
import java.io.Serializable
import nl.galtatia.logging.data.LogMessage

class LogMessageHolder(@field:Transient val logMessage: LogMessage) : Serializable {
    companion object {
        private val gson = getGson()

        private fun getGson(): Gson? {
            var gson: Gson? = null
            try {
                gson = Gson()
            } catch (ignored: Exception) {
            }
            return gson
        }
    }
}
