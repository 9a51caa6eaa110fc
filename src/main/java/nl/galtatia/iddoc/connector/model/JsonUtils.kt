/*
 * Reads typed values out of org.json objects and writes optional values into them, logging or
 * skipping input it cannot use. The read helpers turn a field into a certificate, a set of DGsEnum
 * values, a date, an integer or a string, and most map JSON null or a missing key to null. Most
 * put helpers share one pattern: a null target gives null back, an empty label throws
 * IllegalArgumentException, and a null value leaves the target unchanged, with the target returned
 * so calls can be chained.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.galtatia.mrtd.model.DGsEnum
import org.jmrtd.Util
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("TooManyFunctions")
internal object JsonUtils {
    private const val TAG = "JSONUtils"

    /**
     * Returns null when the field is missing or JSON null, or when it cannot be read or parsed as
     * an X.509 certificate; those two failures are only logged. The field holds the certificate's
     * encoded bytes in Base64.
     */
    fun readCertificate(json: JSONObject, fieldName: String): Certificate? = with(json) {
        var cert: Certificate? = null
        try {
            if (!this.isNull(fieldName)) {
                val factory = Util.getCertificateFactory("X509")
                val certStr = this.getString(fieldName)
                val certBytes = Base64.decode(certStr, Base64.DEFAULT)
                cert = factory.generateCertificate(ByteArrayInputStream(certBytes))
            }
        } catch (e: JSONException) {
            Log.i(TAG, "No public key present in configuration", e)
        } catch (e: GeneralSecurityException) {
            Log.i(TAG, "Could not parse public key in configuration", e)
        }
        cert
    }

    @Throws(JSONException::class)
    fun readDgFilter(json: JSONObject, fieldName: String): Set<DGsEnum> = with(json) {
        // getJSONArray throws JSONException when the field is missing or not an array, so a
        // missing filter is an error rather than an empty set.
        val statesJson = getJSONArray(fieldName)
        val filterSet: MutableSet<DGsEnum> = HashSet()
        for (i in 0 until statesJson.length()) {
            val stateStr = statesJson.getString(i)
            if (stateStr == null) {
                Log.i(TAG, "Ignoring DG filter entry: null")
                continue
            }
            // Entries are matched without regard to case by upper-casing them, so "dg2" becomes
            // "DG2" before DGsEnum.valueOf looks it up; the default locale is used.
            val dgString = stateStr.uppercase(Locale.getDefault())
            // Entries not starting with DG, and names with no matching constant, are logged and
            // skipped, so the result holds only recognised names, with duplicates merged by the
            // set.
            if (!dgString.startsWith("DG")) {
                Log.i(TAG, "Ignoring DG filter entry: $dgString")
                continue
            }
            try {
                val e = DGsEnum.valueOf(dgString)
                filterSet.add(e)
            } catch (e: IllegalArgumentException) {
                Log.i(TAG, "Ignoring DG entry: $dgString", e)
            }
        }
        filterSet
    }

    @Throws(JSONException::class)
    fun readDate(json: JSONObject, fieldName: String): Date? = with(json) {
        var date: Date? = null
        // optString gives an empty string for a missing key, so a missing, null or empty field
        // returns null instead of throwing.
        val dateStr = optString(fieldName)
        if (!this.isNull(fieldName) && dateStr.isNotEmpty()) {
            // A 'Z' zone designator is replaced by an explicit +0000 offset
            var tmp = dateStr.replace("Z", "+0000")
            // Dates without fractional seconds get ".000" after the seconds
            if (!tmp.contains(".")) {
                // The first 19 characters are taken as the date and time up to the seconds, and
                // .000 is inserted after them; a string shorter than 19 characters makes substring
                // throw, which is reported as JSONException.
                try {
                    tmp = tmp.substring(0, 19) + ".000" + tmp.substring(19)
                } catch (e: IndexOutOfBoundsException) {
                    throw JSONException("Unable to parse date $tmp")
                }
            }
            try {
                // The pattern requires milliseconds and a numeric offset, which is why the text is
                // normalised first; text it still cannot parse becomes JSONException.
                val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
                date = parser.parse(tmp)
            } catch (e: ParseException) {
                throw JSONException("Unable to parse date $tmp")
            }
        }
        date
    }

    fun readInteger(jsonObject: JSONObject, key: String): Int? {
        // isNull is true for both a missing key and JSON null, giving null; otherwise optInt
        // yields 0 when the value is not a number.
        return if (jsonObject.isNull(key)) null else jsonObject.optInt(key)
    }

    fun readString(jsonObject: JSONObject, key: String): String? {
        // Missing keys and JSON null give null; other values come back in string form through
        // optString.
        return if (jsonObject.isNull(key)) null else jsonObject.optString(key)
    }

    /**
     * Null input gives null rather than an empty array; null elements are dropped before adding.
     */
    fun <T> toJsonArray(values: Collection<T>?): JSONArray? {
        if (values == null)
            return null
        val jsonArray = JSONArray()
        values.filter { it != null }.forEach { jsonArray.put(it) }
        return jsonArray
    }

    @Throws(JSONException::class)
    fun putArrayIfNotEmpty(target: JSONObject?, label: String, jsonArray: JSONArray?): JSONObject? {
        // A null or empty array leaves target as it is; otherwise putArray applies its own null
        // and label checks.
        return if (isEmptyArray(jsonArray))
            target
        else
            putArray(target, label, jsonArray)
    }

    @Throws(JSONException::class)
    fun putObject(jsonObject: JSONObject?, label: String, value: Any?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    @Throws(JSONException::class)
    fun putObjectIfNotEmpty(target: JSONObject?, label: String, jsonObject: JSONObject?): JSONObject? {
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        return if (isEmptyJson(jsonObject))
            target
        else
            target?.put(label, jsonObject)
    }

    @Throws(JSONException::class)
    fun <T : Any> putValueAsString(jsonObject: JSONObject?, label: String, value: T?): JSONObject? {
        // Unlike the other put helpers, a null value returns null instead of the target, and the
        // value is stored as its toString() text.
        if (jsonObject == null || value == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        return jsonObject.put(label, value.toString())
    }

    @Throws(JSONException::class)
    fun putArray(jsonObject: JSONObject?, label: String, value: JSONArray?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    @Throws(JSONException::class)
    fun putLong(jsonObject: JSONObject?, label: String, value: Long?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    @Throws(JSONException::class)
    fun putInt(jsonObject: JSONObject?, label: String, value: Int?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    @Throws(JSONException::class)
    fun putBoolean(jsonObject: JSONObject?, label: String, value: Boolean?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    @Throws(JSONException::class)
    fun putString(jsonObject: JSONObject?, label: String, value: String?): JSONObject? {
        if (jsonObject == null)
            return null
        if (label.isEmpty())
            throw IllegalArgumentException("Label is empty")
        if (value != null)
            jsonObject.put(label, value)
        return jsonObject
    }

    fun isEmptyArray(jsonArray: JSONArray?): Boolean = jsonArray == null || jsonArray.length() == 0

    /**
     * Counts as empty when null, when it has no keys, or when every key holds JSON null; an object
     * whose only key maps to JSON null is therefore empty.
     */
    fun isEmptyJson(jsonObject: JSONObject?): Boolean {
        if (jsonObject == null)
            return true
        val i: Iterator<String> = jsonObject.keys()
        return !i.asSequence().any { !jsonObject.isNull(it) }
    }
}
