package nl.galtatia.nfclocation

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Locale
import javax.crypto.Mac
import nl.galtatia.nfcjmrtd.utils.CryptoFactory

/**
 * Class for reading and querying the device-specific database information
 *
 * Reads the CSV data with device mapping information and returns a DeviceNFCLocation for a device.
 * The precondition is that creator takes care of feeding the correct file or database.
 *
 * @param inputStream An input {@code InputStream} that provides the device mapping CSV data.
 *
 */
class CsvDeviceDatabase(inputStream: InputStream, version: String) {
    /**
     * Maps the Base64 of the first 15 HMAC bytes of a query key to a location index XORed with the
     * 16th byte.
     */
    private val deviceIndex: Map<String, Int>
    private val mac: Mac

    /**
     * Keys are uppercased, and manufacturer and model are joined by one space, e.g. ("abc", "x1")
     * gives "ABC X1"; a null model gives the manufacturer alone.
     */
    private fun composeQueryKey(manufacturer: String?, model: String?): String? {
        return if (manufacturer == null) {
            null
        } else if (model == null) {
            manufacturer.uppercase(Locale.ROOT)
        } else {
            manufacturer.uppercase(Locale.ROOT) + " " + model.uppercase(Locale.ROOT)
        }
    }

    /**
     * Looks up device information by combining a manufacturer and model.
     *
     * Finding a model is prioritized, but it can end up looking up a manufacturer when no model could
     * be found. Note that if the manufacturer isn't found either, that method result will be null still.
     *
     * @param manufacturer is a string containing the device's manufacturer
     * @param model is a string containing the device's specific model
     *
     * @return An instance of {@code DeviceNFCLocation} or null if device information could not be found
     *
     */
    fun findDeviceLocation(manufacturer: String?, model: String?): DeviceNFCLocation? {
        // Without a manufacturer there is no lookup; the model alone is never tried.
        if (manufacturer == null) {
            return null
        }
        // Model is added and tried first
        if (model != null) {
            val queryName = composeQueryKey(manufacturer, model) ?: return null
            val response = lookupHashedQuery(queryName)
            if (response != null) {
                return response
            }
        }
        // Returns null if manufacturer could not be found as well
        val queryName = composeQueryKey(manufacturer, null) ?: return null
        return lookupHashedQuery(queryName)
    }

    /**
     * Helper function to hash an input string with the MAC and prepare it for lookup by splitting
     * the result into a Base64 lookup key (the first 15 bytes) and a mask (the 16th byte) that
     * decodes the stored location index.
     *
     * @returns NFCDeviceLocation or null, whether or not one was found.
     */
    private fun lookupHashedQuery(queryString: String): DeviceNFCLocation? {
        try {
            val msgHash = queryString.toByteArray(StandardCharsets.UTF_8)
            // doFinal resets the Mac, so the same instance serves the next query.
            val hmacResult = mac.doFinal(msgHash)
            if (hmacResult == null || hmacResult.size < 16) {
                Log.w("LocalDeviceDB", "Query string hashed length either null or the length is less than 16")
                return null
            }

            // Fifteen bytes encode to 20 Base64 characters with no padding; NO_WRAP keeps a
            // trailing newline out of the key.
            val base64Map = Base64.encodeToString(hmacResult.copyOf(15), Base64.NO_WRAP)
            // The 16th byte is the mask for the stored location index
            val mask = hmacResult[15].toInt()
            return decodeLocation(base64Map, mask)
        } catch (e: IllegalStateException) {
            Log.w("LocalDeviceDB", "Problem encrypting query", e)
        }
        return null
    }

    /**
     * Reads device information per row of the CSV data and stores it in memory.
     *
     * @return map of hashed query keys to masked location indices
     */
    private fun readDeviceTable(inputStream: InputStream): Map<String, Int> {
        val deviceFile = inputStream
        val table = mutableMapOf<String, Int>()
        try {
            InputStreamReader(deviceFile, Charsets.UTF_8).buffered().use { bufferedReader ->
                bufferedReader.lineSequence().forEach {
                    // Each line is "key,index"; extra columns are ignored, malformed lines are
                    // skipped with a warning, and a read error keeps the rows read so far.
                    val queryStrings = it.split(",")
                    try {
                        table[queryStrings[0]] = Integer.parseInt(queryStrings[1])
                    } catch (e: IndexOutOfBoundsException) {
                        Log.w("LocalDeviceDB", "Error with index out of bounds", e)
                    } catch (e: NumberFormatException) {
                        Log.w("LocalDeviceDB", "Error parsing integer", e)
                    }
                }
            }
        } catch (e: IOException) {
            Log.w("LocalDeviceDB", "Error reading file content", e)
        }
        return table
    }

    /**
     * Helper function to decode an index for locations to a NFCLocation enum. The query key is looked up
     * in the device index and the unmasked value is passed as an index to locationAtIndex
     *
     * @param queryKey the Base64 lookup key
     * @param mask the mask for the stored index
     * @return An instance of {@code DeviceNFCLocation} or null if no such location could be found.
     */
    private fun decodeLocation(queryKey: String, mask: Int): DeviceNFCLocation? {
        try {
            val deviceHashIndex = deviceIndex[queryKey] ?: return null
            // toByte keeps the low 8 bits, which cancels the sign extension of a negative mask,
            // e.g. mask -1 xor 250 = -251, which toByte turns into 5.
            val nearestIndex = (mask xor deviceHashIndex).toByte()
            return DeviceNFCLocation.locationAtIndex(nearestIndex.toInt())
        } catch (e: NumberFormatException) {
            Log.w("LocalDeviceDB", "Error with parsing string to number", e)
        }
        return null
    }

    init {
        try {
            // The table is read before the HMAC is created; a crypto failure is rethrown as
            // IllegalStateException.
            deviceIndex = readDeviceTable(inputStream)
            mac = CryptoFactory.createHmac(version)
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("Could not create device database because of crypto problem", e)
        }
    }
}
