/*
 * Serializes a LogMessage to JSON with Gson and sends it as the body of a request to the URL held
 * in LoggerConfiguration. sendAnalytics is the entry point: it serializes only when logging is
 * enabled and a Gson instance exists, then hands the string to postLog. postLog opens the
 * connection, writes the UTF-8 bytes, logs the response code and disconnects. A fixed set of
 * failure types is logged and swallowed there, and any other throwable is rethrown. Byte arrays
 * inside the message are written as Base64 strings by the nested adapter.
 */
package nl.galtatia.logging.android

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.BufferedOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.util.ConcurrentModificationException
import nl.galtatia.logging.data.LogMessage

/**
 * Posts a LogMessage as JSON to the URL set in [LoggerConfiguration].
 */
class LogPoster {
    /**
     * Decided once, when the poster is built. A poster built while logging is disabled keeps a
     * null Gson, so enabling logging later does not make that instance send anything.
     */
    private val gson = if (LoggerConfiguration.isEnabled) createGson() else null

    /**
     * Returns null if building fails, which sendAnalytics treats as "do not send".
     */
    private fun createGson(): Gson? {
        var gson: Gson? = null
        try {
            gson = GsonBuilder()
                .registerTypeHierarchyAdapter(
                    ByteArray::class.java,
                    Base64ByteArrayAdapter()
                ).create()
        } catch (e: Exception) {
            Log.w("LogPoster", "LogPoster.createGson: Unable to create GSON object", e)
        }
        return gson
    }

    fun sendAnalytics(logMessage: LogMessage) {
        // Both checks run on every call, so disabling LoggerConfiguration stops posting even for a
        // poster that already has a Gson.
        if (LoggerConfiguration.isEnabled && gson != null) {
            try {
                val json = gson.toJson(logMessage)
                postLog(json)
            } catch (e: ConcurrentModificationException) {
                Log.w("LogPoster", "LogPoster.sendAnalytics: " + e.message)
            }
        }
    }

    fun postLog(log: String) {
        var connection: HttpURLConnection? = null
        try {
            // If no URL was configured, the !! throws a NullPointerException. That type is in the
            // swallowed set below, so it is only logged.
            connection = LoggerConfiguration.url!!.openConnection() as HttpURLConnection
            val data = log.toByteArray(StandardCharsets.UTF_8)
            connection.doOutput = true
            connection.setRequestProperty("accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            // The length is the UTF-8 byte count, not the character count. For example, "é" counts
            // as 2.
            connection.setFixedLengthStreamingMode(data.size)
            BufferedOutputStream(connection.outputStream).use { out ->
                out.write(data)
                out.flush()
            }
            // Reading responseCode makes the connection complete the request and wait for the
            // server's reply.
            Log.i(
                "LogPoster",
                "LogPoster.postLog: sent analytics, response code: " + connection.responseCode
            )
            try {
                connection.disconnect()
            } catch (e: Exception) {
                Log.w("LogPoster", "LogPoster.postLog: " + e.message)
            }
        } catch (e: Throwable) {
            // Only these four types are logged and swallowed. Anything else is rethrown after the
            // connection is closed.
            val ignore = (e is NullPointerException || e is IOException ||
                    e is ClassCastException || e is AssertionError)
            if (ignore) {
                Log.w("LogPoster", "LogPoster.postLog: " + e.message)
            }
            try {
                if (connection != null) {
                    connection.disconnect()
                }
            } catch (ignored: Exception) {
                Log.w("LogPoster", "LogPoster.postLog: " + ignored.message)
            }
            // Rethrown only after the disconnect attempt, so a rethrown error does not leave the
            // connection open.
            if (!ignore) {
                throw e
            }
        }
    }

    /**
     * Replaces Gson's default number-array form for byte arrays with a single Base64 string. For
     * example, bytes 1, 2, 3 become "AQID".
     */
    private class Base64ByteArrayAdapter : JsonSerializer<ByteArray>,
        JsonDeserializer<ByteArray> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ByteArray {
            // NO_WRAP on both sides keeps the string free of line breaks, so encode and decode
            // round-trip.
            return Base64.decode(json.asString, Base64.NO_WRAP)
        }

        override fun serialize(
            src: ByteArray,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            return JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP))
        }
    }

    companion object
}
