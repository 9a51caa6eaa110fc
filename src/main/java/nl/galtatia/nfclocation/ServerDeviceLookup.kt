package nl.galtatia.nfclocation

import nl.galtatia.iddoc.connector.api.MetadataRetriever
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler

class ServerDeviceLookup
/**
 * Creates a lookup for device read locations on the document metadata server.
 *
 * @param readIDSession A session that represents the connection with the server.
 */
constructor(readIDSession: ReadIDSession) {
    private val readIdSession: ReadIDSession

    /**
     * Get the optimal read location from the document metadata server.
     *
     * @param deviceModel The device model
     * @param manufacturer The device manufacturer
     * @param successHandler The handler for a successful query (receives null if the device is not found).
     * @param errorHandler The fallback handler for a problem with the query (when server is never
     * connected, has problems resolving queries, etc)
     */
    fun queryDeviceLocation(
            manufacturer: String,
            deviceModel: String,
            successHandler: SuccessHandler<DeviceNFCLocation?>,
            errorHandler: ErrorHandler
    ) {
        // An unsupported session throws here instead of reaching the error handler, so check
        // canQuery3 first.
        if (!canQuery3()) {
            throw IllegalStateException("Only call getNFCLocation() when canQuery() returns true!")
        }
        (readIdSession as MetadataRetriever).getDeviceNFCLocation(manufacturer, deviceModel, { index: Int? ->
            deliverDeviceLocation(successHandler, index)
        }, errorHandler)
    }

    /**
     * Returns whether the session can query the document metadata server.
     */
    fun canQuery3(): Boolean {
        // Server capability depends only on the session implementing MetadataRetriever.
        return readIdSession is MetadataRetriever
    }

    companion object {
        private fun deliverDeviceLocation(successHandler: SuccessHandler<DeviceNFCLocation?>, index: Int?) {
            // A null index means the device is unknown and is delivered as a success with null.
            successHandler.onSuccess(if (index == null) null else DeviceNFCLocation.locationAtIndex(index))
        }
    }

    init {
        this.readIdSession = readIDSession
    }
}
