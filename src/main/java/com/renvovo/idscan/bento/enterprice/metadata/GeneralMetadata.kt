/*
 * Builds the general metadata entries for a journey: device facts from the util functions,
 * connectivity, NFC presence, the four quality-check flags and the implementation type. Each one
 * is wrapped as a SIMPLE Metadata tagged Action.General. Callers assign step, mjcsVersion, the
 * check flags and implementationType, then read metadata, which recomputes every value on each
 * access. Entries are produced only while step is FrontSide. The implementation type lives in a
 * file-level variable that all instances share.
 */
package com.renvovo.idscan.bento.enterprice.metadata

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action

private const val KEY_OS_VERSION = "MJCS_METADATA_OS_VERSION"
private const val KEY_CHANNEL = "MJCS_METADATA_CHANNEL"
private const val KEY_PLATFORM = "MJCS_METADATA_PLATFORM"
private const val KEY_DEVICE_MANUFACTURER =
    "MJCS_METADATA_DEVICE_MANUFACTURER"
private const val KEY_APP_ID = "MJCS_METADATA_APP_ID"
private const val KEY_DEVICE_MODEL = "MJCS_METADATA_DEVICE_MODEL"
private const val KEY_MJCS_VERSION = "MJCS_METADATA_MJCS_VERSION"

private const val KEY_CONNECTIVITY = "MJCS_METADATA_CONNECTIVITY"
private const val KEY_HAS_NFC_HARDWARE = "MJCS_METADATA_HAS_NFC_HARDWARE"

private const val MJCS_METADATA_CONFIG_BLUR_CHECK_ENABLED = "MJCS_METADATA_CONFIG_BLUR_CHECK_ENABLED"
private const val MJCS_METADATA_CONFIG_GLARE_CHECK_ENABLED = "MJCS_METADATA_CONFIG_GLARE_CHECK_ENABLED"
private const val MJCS_METADATA_CONFIG_LOW_RES_CHECK_ENABLED = "MJCS_METADATA_CONFIG_LOW_RES_CHECK_ENABLED"
private const val MJCS_METADATA_CONFIG_BOUNDARY_CHECK_ENABLED = "MJCS_METADATA_CONFIG_BOUNDARY_CHECK_ENABLED"

/**
 * These string flags are the values held by the four check fields, and they are sent unchanged as
 * metadata values.
 */
const val QUALITY_CHECK_DISABLED = "0"
const val QUALITY_CHECK_ENABLED = "1"

internal const val METADATA_TYPE_DOCUMENT_SCANNER = "DOCUMENT_SCANNER"
internal const val METADATA_TYPE_CUSTOMER_JOURNEY = "CUSTOMER_JOURNEY"

private const val KEY_MJCS_METADATA_IMPLEMENTATION_TYPE = "MJCS_METADATA_IMPLEMENTATION_TYPE"

private const val PLATFORM = "Android"
private const val CHANNEL = "Mobile"

/**
 * This is file-level rather than per-instance, so setting implementationType on any
 * GeneralMetadata changes what every instance reports. It starts as DOCUMENT_SCANNER.
 */
private var MJCS_METADATA_IMPLEMENTATION_TYPE = METADATA_TYPE_DOCUMENT_SCANNER

/**
 * General Metadata
 * @param context Android context for getting access to OS stuff
 */
internal class GeneralMetadata(private val context: Context) : JourneyMetadata {

    /**
     * Defaults to FrontSide, so a new instance yields the full set of entries until step is
     * changed.
     */
    override var step: Action = Action.FrontSide
    var mjcsVersion = ""

    /**
     * All four checks report disabled unless they are assigned before metadata is read.
     */
    var blurEnabled = QUALITY_CHECK_DISABLED
    var glareEnabled = QUALITY_CHECK_DISABLED
    var lowResEnabled = QUALITY_CHECK_DISABLED
    var boundaryEnabled = QUALITY_CHECK_DISABLED

    /**
     * Return General Metadatas
     * @return List of Metadatas
     */
    override val metadata: List<Metadata> get() {
        // A HashSet drops entries that are equal under Metadata's equality, and the list made from
        // it does not keep insertion order.
        val metadataList = HashSet<Metadata>()
        // Any other step returns an empty list.
        if (step == Action.FrontSide) {
            metadataList.run {
                add(getGeneralMetaData(KEY_CHANNEL, CHANNEL))
                add(getGeneralMetaData(KEY_PLATFORM, PLATFORM))
                add(getGeneralMetaData(KEY_OS_VERSION, getOSVersion()))
                add(getGeneralMetaData(KEY_DEVICE_MANUFACTURER, getDeviceManufacturer()))
                // The app id sent is the context's package name.
                add(getGeneralMetaData(KEY_APP_ID, context.packageName))
                add(getGeneralMetaData(KEY_DEVICE_MODEL, getDeviceModel()))
                add(getGeneralMetaData(KEY_MJCS_VERSION, mjcsVersion))
                // Connectivity is sent as the toString of NetworkType, and NFC presence as the
                // toString of the 0 or 1 Int.
                add(getGeneralMetaData(KEY_CONNECTIVITY, getNetworkConnectivity().toString()))
                add(getGeneralMetaData(KEY_HAS_NFC_HARDWARE, isNfcCapable(context).toString()))
                add(getGeneralMetaData(KEY_MJCS_METADATA_IMPLEMENTATION_TYPE, MJCS_METADATA_IMPLEMENTATION_TYPE))

                add(getGeneralMetaData(MJCS_METADATA_CONFIG_BLUR_CHECK_ENABLED, blurEnabled))
                add(getGeneralMetaData(MJCS_METADATA_CONFIG_GLARE_CHECK_ENABLED, glareEnabled))
                add(getGeneralMetaData(MJCS_METADATA_CONFIG_LOW_RES_CHECK_ENABLED, lowResEnabled))
                add(getGeneralMetaData(MJCS_METADATA_CONFIG_BOUNDARY_CHECK_ENABLED, boundaryEnabled))
            }
        }
        return metadataList.toList()
    }

    var implementationType: String
        get() = MJCS_METADATA_IMPLEMENTATION_TYPE
        set(type) {
            MJCS_METADATA_IMPLEMENTATION_TYPE = type
        }


    /**
     * Return Network Connectivity type
     * @return [NetworkType] of the active network
     */
    private fun getNetworkConnectivity(): NetworkType {
        // Without READ_PHONE_STATE the result is NONE even when Wi-Fi is active, because this
        // check runs before any network lookup.
        if (!isPhonePermissionGranted()) return NetworkType.NONE
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        // If there is no active network, or the network is neither Wi-Fi nor mobile, the result
        // falls through to NONE. Mobile networks are classed by generation.
        info?.let {
            if (it.type == ConnectivityManager.TYPE_WIFI) return NetworkType.WIFI
            if (it.type == ConnectivityManager.TYPE_MOBILE) return getNetworkGeneration(context)
        }
        return NetworkType.NONE
    }

    /**
     * Get General Metadata with key and value
     * @param name String
     * @param value String
     * @return Smart Metadata
     */
    private fun getGeneralMetaData(
            name: String,
            value: String,
            type: Metadata.Type = Metadata.Type.SIMPLE
    ) = Metadata(
        name,
        value,
        Action.General,
        type
    )

    /**
     * Return if READ_PHONE_STATE permission granted
     * @return [Boolean]
     */
    private fun isPhonePermissionGranted(): Boolean {
        // The permission is checked at call time, so a grant made later takes effect on the next
        // metadata read.
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
    }

}
