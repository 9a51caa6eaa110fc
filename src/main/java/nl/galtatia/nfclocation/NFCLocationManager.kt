/*
 * Answers where a phone's chip and a document's chip are, and whether a document supports NFC, by
 * asking DeviceDB and DocumentDatabase. Whenever they return null it fills in a default. Every
 * result, looked up or default, is posted through the handler, so callbacks never run inside the
 * caller's own stack. The public constructor uses the main looper, so its callbacks run on the
 * main thread, and the internal constructor lets the two databases and the handler be supplied
 * directly.
 */
package nl.galtatia.nfclocation

import android.content.Context
import android.os.Handler
import android.os.Looper
import nl.galtatia.mrtd.model.NFCChipSupport
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.SuccessHandler

class NFCLocationManager internal constructor(
    private val deviceDB: DeviceDB,
    private val documentDB: DocumentDatabase,
    private val handler: Handler
) {
    fun interface ResultCallback<T> {
        fun onResult(result: T)
    }

    constructor(context: Context, readIDSession: ReadIDSession) : this(
        DeviceDB(context, readIDSession),
        DocumentDatabase(context, readIDSession),
        Handler(Looper.getMainLooper())
    )

    fun getDeviceNFCLocation(
        manufacturer: String?,
        model: String?,
        callback: ResultCallback<DeviceNFCLocation>
    ) {
        // A null result from DeviceDB, which includes server failures, becomes BACK_TOP_MIDDLE.
        deviceDB.lookupDeviceNFCLocation(manufacturer, model, SuccessHandler { result: DeviceNFCLocation? ->
            invokeCallback(callback, result ?: DEFAULT_DEVICE_CHIP_LOCATION)
        })
    }

    fun getDocNFCChipSupport(
        documentCode: String?,
        issuingCountry: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?,
        callback: ResultCallback<NFCChipSupport>
    ) {
        documentDB.findChipSupport(documentCode, issuingCountry, dateOfBirth, dateOfExpiry, SuccessHandler { result: NFCChipSupport? ->
            invokeCallback(callback, result ?: DEFAULT_CHIP_SUPPORT)
        })
    }

    fun getDocNFCLocation(
        documentCode: String?,
        issuingCountry: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?,
        callback: ResultCallback<DocNFCLocation>
    ) {
        documentDB.findLocation(documentCode, issuingCountry, dateOfBirth, dateOfExpiry, SuccessHandler { result: DocNFCLocation? ->
            val docNFCLocation = result ?: getDefaultDocumentChipLocation(documentCode)
            invokeCallback(callback, docNFCLocation)
        })
    }

    private fun getDefaultDocumentChipLocation(documentCode: String?): DocNFCLocation {
        if (documentCode == null) {
            return DEFAULT_DOCUMENT_CHIP_LOCATION
        }
        // Only the first letter is checked: "ID" or "AC" gives ID_CARD, "PO" gives
        // PASSPORT_FRONT_MIDDLE and "DL" gives EDL. An empty or lowercase code falls through to
        // the default.
        if (documentCode.startsWith("I")
            || documentCode.startsWith("A")
            || documentCode.startsWith("T")
            || documentCode.startsWith("X")
            || documentCode.startsWith("C")
        ) {
            return DocNFCLocation.ID_CARD
        }
        if (documentCode.startsWith("P")) {
            return DocNFCLocation.PASSPORT_FRONT_MIDDLE
        }
        if (documentCode.startsWith("D")) {
            return DocNFCLocation.EDL
        }
        return DEFAULT_DOCUMENT_CHIP_LOCATION
    }

    fun getDocNFCChipSupport(
        documentCode: String?,
        issuingCountry: String?,
        eDLVersion: String?,
        callback: ResultCallback<NFCChipSupport>
    ) {
        // The version must be a plain integer: "3" queries with 3, while "v3", an empty string or
        // null skips the database.
        val versionNumber = eDLVersion?.toIntOrNull()
        if (versionNumber != null) {
            documentDB.findChipSupportByEdl(documentCode, issuingCountry, versionNumber, SuccessHandler { result: NFCChipSupport? ->
                invokeCallback(callback, result ?: DEFAULT_CHIP_SUPPORT)
            })
        } else {
            // Even without a query, the default is delivered asynchronously through the handler.
            invokeCallback(callback, DEFAULT_CHIP_SUPPORT)
        }
    }

    fun getDocNFCLocation(
        documentCode: String?,
        issuingCountry: String?,
        eDLVersion: String?,
        callback: ResultCallback<DocNFCLocation>
    ) {
        val versionNumber = eDLVersion?.toIntOrNull()
        if (versionNumber != null) {
            documentDB.findLocationByEdl(documentCode, issuingCountry, versionNumber, SuccessHandler { result: DocNFCLocation? ->
                invokeCallback(callback, result ?: DocNFCLocation.EDL)
            })
        } else {
            // Without a usable version, the location is taken to be EDL.
            invokeCallback(callback, DocNFCLocation.EDL)
        }
    }

    private fun <T> invokeCallback(callback: ResultCallback<T>, result: T) {
        // Posting delays the callback until the handler's looper runs it, even when the result is
        // already known.
        handler.post { callback.onResult(result) }
    }

    companion object {
        @JvmField
        val DEFAULT_DOCUMENT_CHIP_LOCATION: DocNFCLocation = DocNFCLocation.PASSPORT_FRONT_MIDDLE
        @JvmField
        val DEFAULT_DEVICE_CHIP_LOCATION: DeviceNFCLocation = DeviceNFCLocation.BACK_TOP_MIDDLE
        @JvmField
        val DEFAULT_CHIP_SUPPORT: NFCChipSupport = NFCChipSupport.UNKNOWN
    }
}
