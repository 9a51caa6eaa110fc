/*
 * Finds where a phone model's NFC antenna sits. It asks a server through ServerDeviceLookup when
 * that lookup can query, and otherwise uses a CSV asset bundled with the app. The choice is fixed
 * at construction, and the CSV is loaded only when the server cannot be used. Results always
 * arrive through the handler's onSuccess, with null for unknown devices, missing input or server
 * errors.
 */
package nl.galtatia.nfclocation

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.IOException
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.SuccessHandler

class DeviceDB internal constructor(context: Context, readIDSession: ReadIDSession) {
    private val serverLookup: ServerDeviceLookup
    private val localDatabase: CsvDeviceDatabase?

    init {
        serverLookup = ServerDeviceLookup(readIDSession)
        // localDatabase stays null whenever the server path is available, so later local lookups
        // return null.
        localDatabase = if (!serverLookup.canQuery3()) {
            try {
                val stream = context.assets.open("ddata.csv", AssetManager.ACCESS_BUFFER)
                val verifierVersion: String = context.getVerifierVersion()
                CsvDeviceDatabase(
                    stream,
                    verifierVersion
                )
            } catch (e: IOException) {
                // Construction fails when the server cannot be used and the asset cannot be
                // opened, because no source would be left.
                throw IllegalArgumentException(
                    "No database available for device info. For Client-Server: pass a valid ClientServerReadIDSession. For Client-Only: make sure you have added galtatia-mrtd-verifier-android to your dependencies."
                )
            }
        } else {
            null
        }
    }

    fun lookupDeviceNFCLocation(
        manufacturer: String?,
        model: String?,
        successHandler: SuccessHandler<DeviceNFCLocation?>
    ) {
        // Either source needs both names; if one is missing, the handler gets null without any
        // query.
        if (serverLookup.canQuery3() && manufacturer != null && model != null) {
            serverLookup.queryDeviceLocation(
                manufacturer, model, successHandler,
                { exception -> reportFailure(successHandler, exception) }
            )
        } else {
            val location: DeviceNFCLocation? = if (manufacturer != null && model != null) {
                findLocalLocation(manufacturer, model)
            } else {
                null
            }
            successHandler.onSuccess(location)
        }
    }
    private fun reportFailure(successHandler: SuccessHandler<DeviceNFCLocation?>, exception: Throwable) {
        Log.w("DeviceDB", "Failed to get device info from server, returning null", exception)
        // Failures become a null success, so callers never see the exception.
        successHandler.onSuccess(null)
    }

    private fun findLocalLocation(manufacturer: String, modelName: String): DeviceNFCLocation? {
        return localDatabase?.findDeviceLocation(manufacturer, modelName)
    }
}
