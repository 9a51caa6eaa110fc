/*
 * Reads device facts for metadata: OS release, brand, model, NFC presence as 0 or 1, and the
 * cellular generation derived from TelephonyManager's network type. Each call queries the platform
 * afresh and keeps no state.
 */
package com.renvovo.idscan.bento.enterprice.metadata

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.telephony.TelephonyManager

internal const val HAS_NO_NFC_CAPABILITY = 0
internal const val HAS_NFC_CAPABILITY = 1

internal fun getOSVersion(): String = Build.VERSION.RELEASE

internal fun getDeviceManufacturer(): String = Build.BRAND

internal fun getDeviceModel(): String = Build.MODEL

/**
 * A null default adapter means there is no NFC hardware, and callers turn the result into a
 * string, so a device without NFC reports "0".
 */
internal fun isNfcCapable(context: Context): Int = if (NfcAdapter.getDefaultAdapter(context) == null) {
    HAS_NO_NFC_CAPABILITY
} else {
    HAS_NFC_CAPABILITY
}

internal fun getNetworkGeneration(context: Context): NetworkType {
    val teleMan = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Groups radio technologies by generation. IWLAN counts as 4G alongside LTE, and UNKNOWN or
    // any code not listed falls to NONE.
    return when (teleMan.networkType) {
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> NetworkType._2G
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType._3G
        TelephonyManager.NETWORK_TYPE_IWLAN,
        TelephonyManager.NETWORK_TYPE_LTE -> NetworkType._4G
        TelephonyManager.NETWORK_TYPE_NR -> NetworkType._5G
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.NONE
        else -> NetworkType.NONE
    }
}

/**
 * Returns a fixed string, whatever the device.
 */
internal fun getAppId(): String {
    return "11.0.0"
}
