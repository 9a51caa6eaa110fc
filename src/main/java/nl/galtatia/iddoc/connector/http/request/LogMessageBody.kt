/*
 * Sends one LogMessage as a JSON array holding a single analytics event, as one part of a MIME
 * request. The event is built at construction, so its timestamp is when the body was created, not
 * when it is written. writeTo serialises that list with a Gson instance that turns byte arrays
 * into one-line Base64 strings, then writes the UTF-8 bytes.
 */
package nl.galtatia.iddoc.connector.http.request

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import nl.galtatia.logging.data.LogMessage
import nl.galtatia.logging.data.ReadIDAnalyticsEvent

class LogMessageBody(logMessage: LogMessage) : MimeRequestPart {

    /**
     * Passes the identifier as a string, the literal "1", the current time in milliseconds, the
     * name "LogMessage" and the message itself.
     */
    private val events =
        listOf(
            ReadIDAnalyticsEvent<LogMessage>(
                logMessage.identifier.toString(),
                "1",
                System.currentTimeMillis(),
                "LogMessage",
                logMessage
            )
        )

    override fun getHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "application/json")
    }

    private fun createGson(): Gson {
        // A type hierarchy adapter for ByteArray makes byte arrays come out as Base64 strings
        // rather than Gson's default JSON arrays of numbers.
        return GsonBuilder().registerTypeHierarchyAdapter(ByteArray::class.java, Base64Adapter()).create()
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        outputStream.write(
            createGson().toJson(events).toByteArray(StandardCharsets.UTF_8)
        )
    }

    private class Base64Adapter : JsonSerializer<ByteArray>, JsonDeserializer<ByteArray> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement,
            type: Type?,
            context: JsonDeserializationContext?
        ): ByteArray {
            // Uses the same NO_WRAP flag as serialize, so values written by this adapter decode
            // back to the same bytes.
            return Base64.decode(json.asString, Base64.NO_WRAP)
        }

        override fun serialize(
            src: ByteArray,
            type: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            // NO_WRAP keeps the encoded text on one line with no newline characters inside the
            // JSON string.
            return JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP))
        }
    }
}
