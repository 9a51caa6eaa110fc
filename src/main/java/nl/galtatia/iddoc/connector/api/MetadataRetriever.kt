/*
 * Looks up metadata: document info for ICAO documents by code, country, birth and expiry dates,
 * document info for eDL documents by code, country and version, and a device's NFC location. Each
 * result goes to the success handler and each failure to the error handler, not to a return value.
 */
package nl.galtatia.iddoc.connector.api

import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler

interface MetadataRetriever {
    fun getICAODocumentInfo(
        documentCode: String?,
        issuingCountry: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?,
        successHandler: SuccessHandler<ByteArray>,
        errorHandler: ErrorHandler
    )

    fun getEDLDocumentInfo(
        documentCode: String?,
        issuingCountry: String?,
        edlVersion: String?,
        successHandler: SuccessHandler<ByteArray>,
        errorHandler: ErrorHandler
    )

    fun getDeviceNFCLocation(
        manufacturer: String,
        deviceModel: String,
        successHandler: SuccessHandler<Int?>,
        errorHandler: ErrorHandler
    )
}
