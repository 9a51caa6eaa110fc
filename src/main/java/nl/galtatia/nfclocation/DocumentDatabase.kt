package nl.galtatia.nfclocation

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.IOException
import java.util.Locale
import nl.galtatia.docmetadata.ReadLocationInfo
import nl.galtatia.docmetadata.SupportType
import nl.galtatia.mrtd.model.NFCChipSupport
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.SuccessHandler
import nl.galtatia.nfcjmrtd.MRTDAnalyticsLogger
import org.jmrtd.lds.icao.ICAOCountry

/**
 * Abstraction for queries on documents that are likely to have a built-in RFID chip. The query methods either
 * return information on the read location of the chip in the document or a profile describing chip support.
 *
 * All of the query methods are available in two versions: document queries that use ICAO document code, and document queries that use EDL.
 * Depending on which type of data is available, either of those can be used.
 *
 * Reading from the Document Metadata Server:
 *   If the passed [ReadIDSession] can query the Document Metadata Server, all calls to query methods are
 *   delegated to that server.
 *
 * Reading from metadata.enc:
 *   Otherwise the local `metadata.enc` database is read and decrypted, and queries are answered from it (blocking).
 */
class DocumentDatabase {
    /**
     * Null whenever the remote fetcher could query at construction time; local lookups then return
     * null instead of failing.
     */
    private val localDocuments: LocalDocumentDatabase?
    private val remoteDocuments: DocumentMetadataFetcher

    /**
     * Creates a document database that uses the Document Metadata Server when the session supports it and
     * otherwise loads the local `metadata.enc` asset.
     */
    constructor(context: Context, readIDSession: ReadIDSession) {
        // The fetcher is built before the local database because createLocalDocuments asks it
        // whether the server can be queried and skips loading the asset if so.
        val analyticsLogger = MRTDAnalyticsLogger(context, readIDSession)
        remoteDocuments = DocumentMetadataFetcher(readIDSession, analyticsLogger)
        localDocuments = createLocalDocuments(context, analyticsLogger, remoteDocuments)
    }

    constructor(context: Context, localDocumentDB: LocalDocumentDatabase, readIDSession: ReadIDSession) :
            this(localDocumentDB, DocumentMetadataFetcher(readIDSession, MRTDAnalyticsLogger(context, readIDSession)))

    /**
     * Both databases are taken as given; a null local database makes every local lookup return
     * null.
     */
    constructor(localDocumentDB: LocalDocumentDatabase, remoteDocumentDB: DocumentMetadataFetcher) {
        localDocuments = localDocumentDB
        remoteDocuments = remoteDocumentDB
    }


    /**
     * Query server or client (local) database for the read location of the eDL document.
     *
     * @param edlVersion The EDL version
     * @param successHandler a handler method that gets called when the query is successful.
     * @param documentCode The EDL document code
     * @param issuingCountry The ICAO 3 letter alpha country code
     */
    fun findLocationByEdl(documentCode: String?, issuingCountry: String?, edlVersion: Int, successHandler: SuccessHandler<DocNFCLocation>) {
        // The handler may receive null when nothing was found, the version has no read location,
        // or the location has no mapping.
        lookupDocumentByEdl(documentCode, issuingCountry, edlVersion) { record ->
            successHandler.onSuccess(toLocation(record))
        }
    }


    /**
     * Query server or client (local) database for the profile of the edl document.
     *
     * @param edlVersion The EDL version
     * @param successHandler a handler method that gets called when the query is successful.
     * @param documentCode The EDL document code
     * @param issuingCountry The ICAO 3 letter alpha country code
     */
    fun findChipSupportByEdl(documentCode: String?, issuingCountry: String?, edlVersion: Int, successHandler: SuccessHandler<NFCChipSupport>) {
        lookupDocumentByEdl(documentCode, issuingCountry, edlVersion) { record ->
            successHandler.onSuccess(toChipSupport(record))
        }
    }

    /**
     * Query server or client (local) database for the document metadata.
     * Non-blocking if there is a connection with the server,
     * blocking otherwise (while database files are loaded and decoded).
     *
     * @param documentCode The first two characters of the printed on the document or derived from the
     * MRZ if not available. Case doesn't matter.
     * @param issuingCountry An ISO 3166-1 alpha-3 code (e.g. "NLD") or null if not needed.
     */
    fun lookupDocument(documentCode: String?, issuingCountry: String?, dateOfBirth: String?, dateOfExpiry: String?, successHandler: SuccessHandler<DocumentMetadataResult?>) {
        // A null code answers null at once, without touching either database.
        if (documentCode == null) {
            successHandler.onSuccess(null)
            return
        }
        // Normalization never rejects input; it only uppercases and logs, so odd codes still reach
        // the server or local database.
        val sanitizedDocumentCode = normalizeDocumentCode(documentCode)
        val sanitizedIssuingCountry = normalizeIssuingCountry(issuingCountry)
        // Checked on every call, so the remote or local path is chosen per query, not fixed at
        // construction.
        if (remoteDocuments.canQuery()) {
            // Use client-server
            remoteDocuments.getICAODocumentMetadata(sanitizedDocumentCode, sanitizedIssuingCountry, dateOfBirth, dateOfExpiry, successHandler) {
                // Server errors are not passed on; the caller sees null exactly as for "not
                // found", so the handler runs on both paths.
                logLocationFailure(successHandler, it)
            }
        } else {
            // Use local database if there is no Document Metadata Server available
            val record = lookupLocalDocument(dateOfBirth, dateOfExpiry, sanitizedDocumentCode, sanitizedIssuingCountry)
            // The local path calls the handler synchronously on the calling thread; the result is
            // null if there is no local database.
            successHandler.onSuccess(record)
        }
    }

    /**
     * Query server or client (local) database for the layout of the document.
     * Non-blocking if there is a connection with the server, blocking otherwise (while database files
     * are loaded and decoded).
     *
     * @param documentCode The first two characters of the printed on the document or derived from the
     * MRZ if not available. Case doesn't matter.
     * @param issuingCountry An ISO 3166-1 alpha-3 code (e.g. "NLD") or null if not needed.
     *
     */
    fun findLocation(documentCode: String?, issuingCountry: String?, dateOfBirth: String?, dateOfExpiry: String?, successHandler: SuccessHandler<DocNFCLocation>) {
        lookupDocument(documentCode, issuingCountry, dateOfBirth, dateOfExpiry) { record ->
            successHandler.onSuccess(toLocation(record))
        }
    }

    /**
     * Query server or client (local) database for the profile of the document.
     * Non-blocking if there is a connection with the server, blocking otherwise (while database files
     * are loaded and decoded).
     *
     * @param documentCode The first two characters of the printed on the document or derived from the
     * MRZ if not available. Case doesn't matter.
     * @param issuingCountry An ISO 3166-1 alpha-3 code (e.g. "NLD") or null if not needed.
     *
     */
    fun findChipSupport(documentCode: String?, issuingCountry: String?, dateOfBirth: String?, dateOfExpiry: String?, successHandler: SuccessHandler<NFCChipSupport>) {
        lookupDocument(documentCode, issuingCountry, dateOfBirth, dateOfExpiry) { record ->
            successHandler.onSuccess(toChipSupport(record))
        }
    }


    /**
     * The main asynchronous method for EDL queries for a document. Not non-blocking when ClientServer is
     * unavailable.
     *
     * @param documentCode The EDL document code.
     * @param issuingCountry An ISO 3166-1 alpha-3 code (e.g. "NLD") or null if not needed.
     * @param successHandler A handler that receives the found result, or null if nothing was found
     */
    fun lookupDocumentByEdl(documentCode: String?, issuingCountry: String?, edlVersion: Int, successHandler: SuccessHandler<DocumentMetadataResult?>) {
        if (documentCode == null) {
            successHandler.onSuccess(null)
            return
        }
        val sanitizedDocumentCode = normalizeDocumentCode(documentCode)
        val sanitizedIssuingCountry = normalizeIssuingCountry(issuingCountry)
        // Same choice as lookupDocument: remote when the fetcher can query, otherwise a blocking
        // local lookup.
        if (remoteDocuments.canQuery()) {
            // Use client-server
            remoteDocuments.getEDLDocumentMetadata(sanitizedDocumentCode, sanitizedIssuingCountry, edlVersion, successHandler) {
                // An EDL server failure also ends in the handler receiving null rather than an
                // error.
                logEdlFailure(successHandler, it)
            }

        } else {
            // Use local database
            val record = lookupLocalDocumentByEdl(sanitizedDocumentCode, sanitizedIssuingCountry, edlVersion)
            successHandler.onSuccess(record)
        }
    }


    /**
     * Queries the local database, if any, by ICAO document code.
     */
    private fun lookupLocalDocument(dateOfBirth: String?, dateOfExpiry: String?, sanitizedDocumentCode: String, sanitizedIssuingCountry: String?): DocumentMetadataResult? {
        return localDocuments?.getDocument(sanitizedDocumentCode, sanitizedIssuingCountry, dateOfBirth, dateOfExpiry)
    }

    /**
     * Queries the local database, if any, by EDL document code.
     */
    private fun lookupLocalDocumentByEdl(sanitizedDocumentCode: String, sanitizedIssuingCountry: String?, edlVersion: Int): DocumentMetadataResult? {
        return localDocuments?.getDocumentByEdl(sanitizedDocumentCode, sanitizedIssuingCountry, edlVersion)
    }

    /**
     * Maps the read location of a result to a [DocNFCLocation].
     */
    private fun toLocation(record: DocumentMetadataResult?): DocNFCLocation? {
        // A null record, null version or null read location all map to null.
        val readLocation = record?.documentVersion?.readLocation ?: return null
        // Read locations other than the five listed map to null, not to a default.
        return when (readLocation) {
            ReadLocationInfo.PASSPORT_FRONT_LOW -> DocNFCLocation.PASSPORT_FRONT_LOW
            ReadLocationInfo.PASSPORT_FRONT_MIDDLE -> DocNFCLocation.PASSPORT_FRONT_MIDDLE
            ReadLocationInfo.PASSPORT_INNER_BACK_MIDDLE -> DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE
            ReadLocationInfo.ID_MIDDLE -> DocNFCLocation.ID_CARD
            ReadLocationInfo.DL_MIDDLE -> DocNFCLocation.EDL
            else -> null
        }
    }

    /**
     * Maps the chip support of a result to an [NFCChipSupport].
     */
    private fun toChipSupport(record: DocumentMetadataResult?): NFCChipSupport? {
        val chipSupport = record?.documentVersion?.chipSupport ?: return null
        // Any other SupportType falls back to UNKNOWN, so the result is null only when the record,
        // version or chip support is missing.
        return when (chipSupport) {
            SupportType.SUPPORTED -> NFCChipSupport.SUPPORTED
            SupportType.NO_CHIP -> NFCChipSupport.NO_NFC_CHIP
            SupportType.UNSUPPORTED -> NFCChipSupport.UNSUPPORTED
            SupportType.UNKNOWN -> NFCChipSupport.UNKNOWN
            else -> NFCChipSupport.UNKNOWN
        }
    }

    /***
     * Uppercases the document code and logs a warning if it does not look like a valid document code
     */
    private fun normalizeDocumentCode(documentCode: String): String {
        val normalized = documentCode.uppercase(Locale.ROOT)

        // Check if valid and log if not
        if (normalized.length != 2 || !norm_docType.matches(normalized)) {
            Log.w("DocumentDB", "Invalid document code: $documentCode")
        }
        // The code is returned even when it failed the check.
        return normalized
    }

    /***
     * Log a simple message if the country or code is invalid, and return appropriate values
     */
    private fun normalizeIssuingCountry(issuingCountry: String?): String? {
        // A null country stays null, so the query runs without a country.
        if (issuingCountry == null) {
            return null
        }
        var normalizedIssuingCountry = issuingCountry.uppercase(Locale.ROOT)
        // A code of the wrong length is returned uppercased but not converted.
        if (normalizedIssuingCountry.length != 3) {
            Log.w("DocumentDB", "Invalid issuing country alpha 3 code length: $issuingCountry")
        } else {
            try {
                // Known codes are put in the alpha-3 form jmrtd uses; an unknown code throws
                // IllegalArgumentException and the uppercased input is kept.
                normalizedIssuingCountry = ICAOCountry.getInstance(normalizedIssuingCountry).toAlpha3Code()
            } catch (e: IllegalArgumentException) {
                Log.w("DocumentDB", "Unknown issuing country alpha 3 code: $issuingCountry")
            }
        }
        return normalizedIssuingCountry
    }

    companion object {
        /**
         * A normal starting Regex for detecting invalid document codes. There is no promise that
         * this regex is applicable in all cases.
         */
        private val norm_docType = "^[ACDIPV][0-9A-Z<]".toRegex()

        /**
         * Reports a server failure as a success with null, so callers never get an error callback.
         */
        private fun logLocationFailure(successHandler: SuccessHandler<DocumentMetadataResult?>, e: Throwable) {
            Log.w("DocumentDB", "Failed to get ICAO document info from server, returning null", e)
            successHandler.onSuccess(null)
        }

        private fun logEdlFailure(successHandler: SuccessHandler<DocumentMetadataResult?>, e: Throwable) {
            Log.w("DocumentDB", "Failed to get EDL document info from server, returning null", e)
            successHandler.onSuccess(null)
        }

        /**
         * No asset is read when the server can be queried. Otherwise a missing asset, or a
         * decryption setup failure that LocalDocumentDatabase rethrows as IOException, becomes an
         * IllegalArgumentException that says what to configure.
         */
        private fun createLocalDocuments(context: Context, analyticsLogger: MRTDAnalyticsLogger, remoteDocuments: DocumentMetadataFetcher): LocalDocumentDatabase? {
            return if (remoteDocuments.canQuery()) {
                // Use client-server; no local database needed
                null
            } else {
                try {
                    // getVerifierVersion selects the decryption; LocalDocumentDatabase reads the
                    // stream unencrypted when that version is empty.
                    val metadata = context.assets.open("metadata.enc", AssetManager.ACCESS_BUFFER)
                    LocalDocumentDatabase(metadata, context.getVerifierVersion(), analyticsLogger)
                } catch (e: IOException) {
                    throw IllegalArgumentException("No database available for document info. " +
                            "For Client-Server: pass a valid ClientServerReadIDSession. " +
                            "For Client-Only: make sure you have added galtatia-mrtd-verifier-android to your dependencies.")
                }
            }
        }
    }
}
