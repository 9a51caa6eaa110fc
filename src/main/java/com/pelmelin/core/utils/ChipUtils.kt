/*
 * Works out where the NFC antenna sits on the phone, where the chip sits in an identity document,
 * and whether the document has a chip at all, by delegating to NFCLocationManager when that
 * optional class can be loaded. Each public method checks, in order, that the class is present and
 * that its required arguments are non-null. On success it builds a manager and forwards the
 * library's answer, converted to this module's enums, to the caller's callback. If a check fails
 * it logs a warning for the first failing condition and passes the matching default to the
 * callback, so results arrive through callbacks, not return values.
 */
package com.pelmelin.core.utils

import android.content.Context
import android.os.Build
import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.results.NFCChipSupport
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfclocation.DocNFCLocation
import nl.galtatia.nfclocation.NFCLocationManager

internal object ChipUtils {

    private const val TAG = "ChipUtils"

    /**
     * The defaults are literals rather than taken from the library, so they stay valid without
     * the library; the document default matches NFCLocationManager.DEFAULT_DOCUMENT_CHIP_LOCATION.
     */
    val defaultDocumentNFCLocation = DocumentNFCLocation.PASSPORT_FRONT_MIDDLE
    /**
     * Reported when chip support can't be obtained from the library, and by convertNFCChipSupport
     * for any library value other than the three it maps one to one.
     */
    val defaultNFCChipSupport = NFCChipSupport.UNKNOWN
    /**
     * Reported for the device location when the library or an argument is missing, and for any
     * library location without a branch in convertDeviceNFCLocation.
     */
    val defaultDeviceNFCLocation = DeviceNFCLocation.BACK_TOP_MIDDLE

    /**
     * Maps by identical constant name; the else branch sends every library value not listed here
     * to defaultDeviceNFCLocation, so such a value is reported as BACK_TOP_MIDDLE.
     */
    private fun convertDeviceNFCLocation(deviceLocation: nl.galtatia.nfclocation.DeviceNFCLocation) =
        when (deviceLocation) {
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_TOP_LEFT -> DeviceNFCLocation.BACK_TOP_LEFT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_TOP_MIDDLE -> DeviceNFCLocation.BACK_TOP_MIDDLE
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_TOP_RIGHT -> DeviceNFCLocation.BACK_TOP_RIGHT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT -> DeviceNFCLocation.BACK_ABOVE_MIDDLE_LEFT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_ABOVE_MIDDLE -> DeviceNFCLocation.BACK_ABOVE_MIDDLE
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT -> DeviceNFCLocation.BACK_ABOVE_MIDDLE_RIGHT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_MIDDLE_LEFT -> DeviceNFCLocation.BACK_MIDDLE_LEFT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_MIDDLE -> DeviceNFCLocation.BACK_MIDDLE
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_MIDDLE_RIGHT -> DeviceNFCLocation.BACK_MIDDLE_RIGHT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_BOTTOM_LEFT -> DeviceNFCLocation.BACK_BOTTOM_LEFT
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_BOTTOM_MIDDLE -> DeviceNFCLocation.BACK_BOTTOM_MIDDLE
            nl.galtatia.nfclocation.DeviceNFCLocation.BACK_BOTTOM_RIGHT -> DeviceNFCLocation.BACK_BOTTOM_RIGHT
            nl.galtatia.nfclocation.DeviceNFCLocation.FRONT_TOP_LEFT -> DeviceNFCLocation.FRONT_TOP_LEFT
            else -> defaultDeviceNFCLocation
        }

    /**
     * There is no else branch, so this when must name every DocNFCLocation constant to compile;
     * the card and licence constants are renamed to IDENTITY_CARD_MIDDLE and
     * EU_DRIVING_LICENCE_MIDDLE.
     */
    private fun convertDocNFCLocation(docLocation: DocNFCLocation) =
        when (docLocation) {
            DocNFCLocation.PASSPORT_FRONT_MIDDLE -> DocumentNFCLocation.PASSPORT_FRONT_MIDDLE
            DocNFCLocation.PASSPORT_FRONT_LOW -> DocumentNFCLocation.PASSPORT_FRONT_LOW
            DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE -> DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE
            DocNFCLocation.ID_CARD -> DocumentNFCLocation.IDENTITY_CARD_MIDDLE
            DocNFCLocation.EDL -> DocumentNFCLocation.EU_DRIVING_LICENCE_MIDDLE
        }

    /**
     * SUPPORTED, UNSUPPORTED and NO_NFC_CHIP map straight across; any other library value is
     * settled from the document data instead.
     */
    private fun convertNFCChipSupport(nfcChipSupport: nl.galtatia.mrtd.model.NFCChipSupport, documentInfo: DocumentInfo) =
        when (nfcChipSupport) {
            nl.galtatia.mrtd.model.NFCChipSupport.SUPPORTED -> NFCChipSupport.SUPPORTED
            nl.galtatia.mrtd.model.NFCChipSupport.UNSUPPORTED -> NFCChipSupport.UNSUPPORTED
            nl.galtatia.mrtd.model.NFCChipSupport.NO_NFC_CHIP -> NFCChipSupport.NO_NFC_CHIP
            else -> {
                // Only the document code and issuing country decide here: code D1 issued by FRA,
                // or any code starting with V, gives NO_NFC_CHIP. For example, V with DEU gives
                // NO_NFC_CHIP, while D1 with DEU gives UNKNOWN; startsWith is case-sensitive, so a
                // lowercase v does not match.
                documentInfo.documentCode.let { documentCode ->
                    documentInfo.issuingCountry.let { issuingCountry ->
                        if (("D1" == documentCode && "FRA" == issuingCountry) ||
                            documentCode.startsWith("V")
                        ) {
                            NFCChipSupport.NO_NFC_CHIP
                        } else {
                            defaultNFCChipSupport
                        }
                    }
                }
            }
        }

    /**
     * Looks up the antenna position for the running device by passing Build.MANUFACTURER and
     * Build.MODEL to the library; the converted location reaches deviceNFCLocationResultCallback
     * from inside the library's own callback.
     */
    fun getDeviceNFCLocation(
        context: Context?,
        readIDSession: ReadIDSession?,
        deviceNFCLocationResultCallback: DeviceNFCLocationResultCallback
    ) {
        // The NFC location library is an optional dependency
        val isNfcLocationAvailable =
            ReflectionUtils.getClassByName("nl.galtatia.nfclocation.NFCLocationManager", false) != null
        // The reflection check comes first, so NFCLocationManager is only constructed when its
        // class is loadable; its constructor needs both context and readIDSession.
        if (isNfcLocationAvailable &&
            context != null && readIDSession != null
        ) {
            NFCLocationManager(context, readIDSession).getDeviceNFCLocation(
                Build.MANUFACTURER, Build.MODEL) {
                    deviceNFCLocation -> deviceNFCLocationResultCallback.onResult(
                        convertDeviceNFCLocation(deviceNFCLocation))
                }
            // Returning here keeps the fallback below from also calling the callback.
            return
        }
        // The branches test in the same order as the guard above, so only the first missing item
        // is logged; if the library is absent, a null context or session goes unreported.
        if (!isNfcLocationAvailable) {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDeviceNFCLocation + "), because ReadID-UI NFC dependency is missing!")
        } else if (context == null) {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDeviceNFCLocation + "), because context is null!")
        } else {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDeviceNFCLocation + "), because readIDSession is null!")
        }
        // The fallback result is delivered synchronously on the calling thread.
        deviceNFCLocationResultCallback.onResult(defaultDeviceNFCLocation)
    }

    /**
     * Resolves where the chip sits in the document described by documentInfo; all three nullable
     * inputs must be present for the library lookup, otherwise defaultDocumentNFCLocation is
     * delivered.
     */
    fun getDocumentNFCLocation(context: Context?,
                               readIDSession: ReadIDSession?,
                               documentInfo: DocumentInfo?,
                               documentNFCLocationResultCallback: DocumentNFCLocationResultCallback) {
        val isNfcLocationAvailable =
            ReflectionUtils.getClassByName("nl.galtatia.nfclocation.NFCLocationManager", false) != null
        if (isNfcLocationAvailable &&
                context != null && readIDSession != null && documentInfo != null) {
            val nfcLocationManager = NFCLocationManager(context, readIDSession)
            // When EDLVersion is set, the lookup passes that version along with the code and
            // country; otherwise the branch below passes the date of birth and date of expiry
            // instead.
            documentInfo.EDLVersion?.let {
                nfcLocationManager.getDocNFCLocation(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    it) { docNFCLocation -> documentNFCLocationResultCallback.onResult(
                        convertDocNFCLocation(docNFCLocation)) }
            } ?: run {
                // This is the date-based lookup, taken when EDLVersion is null.
                NFCLocationManager(context, readIDSession).getDocNFCLocation(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    documentInfo.dateOfBirth,
                    documentInfo.dateOfExpiry) { docNFCLocation -> documentNFCLocationResultCallback.onResult(
                        convertDocNFCLocation(docNFCLocation)) }
            }
            return
        }
        // The checks run in the same order as the guard, so the log names the first missing input;
        // documentInfo being null is only reported after context and session pass.
        if (!isNfcLocationAvailable) {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDocumentNFCLocation + "), because ReadID-UI NFC dependency is missing!")
        } else if (context == null) {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDocumentNFCLocation + "), because context is null!")
        } else if (readIDSession == null) {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDocumentNFCLocation + "), because readIDSession is null!")
        } else {
            LogUtils.w(TAG, "Returning default (DocumentNFCLocation." +
                    defaultDocumentNFCLocation + "), because documentInfo is null!")
        }
        documentNFCLocationResultCallback.onResult(defaultDocumentNFCLocation)
    }

    /**
     * Follows the same steps as getDocumentNFCLocation, but asks the library whether the document
     * has a chip; documentInfo is passed on to convertNFCChipSupport so values the library can't
     * classify may still become NO_NFC_CHIP.
     */
    fun getNFCChipSupport(context: Context?,
                          readIDSession: ReadIDSession?,
                          documentInfo: DocumentInfo?,
                          resultCallback: ResultCallback) {
        val isNfcLocationAvailable =
            ReflectionUtils.getClassByName("nl.galtatia.nfclocation.NFCLocationManager", false) != null
        if (isNfcLocationAvailable &&
                context != null && readIDSession != null && documentInfo != null) {
            val nfcLocationManager = NFCLocationManager(context, readIDSession)
            documentInfo.EDLVersion?.let {
                nfcLocationManager.getDocNFCChipSupport(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    it
                ) { nfcChipSupport ->
                    resultCallback.onResult(convertNFCChipSupport(nfcChipSupport, documentInfo))
                }
            } ?: run {
                nfcLocationManager.getDocNFCChipSupport(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    documentInfo.dateOfBirth,
                    documentInfo.dateOfExpiry
                ) { nfcChipSupport ->
                    resultCallback.onResult(convertNFCChipSupport(nfcChipSupport, documentInfo))
                }
            }
            return
        }
        // The let only rebinds the default under the same name for the log messages and the final
        // callback; the outcome here is always UNKNOWN.
        defaultNFCChipSupport.let { defaultNFCChipSupport ->
            if (!isNfcLocationAvailable) {
                LogUtils.w(TAG, "Returning NFCChipSupport." + defaultNFCChipSupport +
                        ", because ReadID-UI NFC dependency is missing!")
            } else if (context == null) {
                LogUtils.w(TAG, "Returning NFCChipSupport." + defaultNFCChipSupport +
                        ", because context is null!")
            } else if (readIDSession == null) {
                LogUtils.w(TAG, "Returning NFCChipSupport." + defaultNFCChipSupport +
                        ", because readIDSession is null!")
            } else {
                LogUtils.w(TAG, "Returning NFCChipSupport." + defaultNFCChipSupport +
                        ", because documentInfo is null!")
            }
            resultCallback.onResult(defaultNFCChipSupport)
        }
    }

    /**
     * These single-method callbacks are declared as fun interface so Kotlin callers can pass a
     * lambda; having one per result type keeps the three lookups' results apart.
     */
    fun interface DeviceNFCLocationResultCallback {
        fun onResult(deviceNFCLocation: DeviceNFCLocation)
    }

    fun interface DocumentNFCLocationResultCallback {
        fun onResult(documentNFCLocation: DocumentNFCLocation)
    }

    fun interface ResultCallback {
        fun onResult(nfcChipSupport: NFCChipSupport)
    }
}
