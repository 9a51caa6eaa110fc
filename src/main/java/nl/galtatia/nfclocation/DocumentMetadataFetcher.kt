/*
 * Fetches document metadata from a server through the session, if the session implements
 * MetadataRetriever, for ICAO documents (by code, country, birth and expiry dates) or EDL
 * documents (by code, country and version). Each request's callback parses the returned bytes into
 * a MetadataDB, looks up the matching DocumentVersion with the same keys, wraps it in a
 * server-sourced result, logs it, and passes it to the success handler. Callers must check
 * canQuery() first.
 */
package nl.galtatia.nfclocation

import java.io.ByteArrayInputStream
import java.io.IOException

import nl.galtatia.docmetadata.DocumentVersion
import nl.galtatia.docmetadata.MetadataDB
import nl.galtatia.iddoc.connector.api.MetadataRetriever
import nl.galtatia.mrtd.model.DocumentMetadata
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler
import nl.galtatia.nfcjmrtd.MRTDAnalyticsLogger

class DocumentMetadataFetcher(
    private val readIdSession: ReadIDSession,
    private val analyticsLogger: MRTDAnalyticsLogger?
) {
    /**
     * Both fetch methods cast the session to MetadataRetriever, so this check is what makes that
     * cast succeed.
     */
    fun canQuery(): Boolean = readIdSession is MetadataRetriever

    fun getICAODocumentMetadata(
        documentCode: String?,
        issuingCountry: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?,
        successHandler: SuccessHandler<DocumentMetadataResult?>,
        errorHandler: ErrorHandler
    ) {
        // Misuse throws at once to the caller instead of going to errorHandler.
        if (!canQuery()) {
            throw IllegalStateException("Only call getICAODocumentMetadata() when canQuery() returns true!")
        }
        (readIdSession as MetadataRetriever).getICAODocumentInfo(
                documentCode,
                issuingCountry,
                dateOfBirth,
                dateOfExpiry,
                { metadata ->
                    try {
                        val metadataDB = MetadataDB(ByteArrayInputStream(metadata))
                        // The same keys sent in the request select the version from the returned
                        // database; the result may be null.
                        val documentVersion = metadataDB.getDocumentVersion(
                                documentCode,
                                issuingCountry,
                                dateOfBirth,
                                dateOfExpiry
                        )
                        successHandler.onSuccess(buildMetadata(metadataDB, documentVersion))
                    } catch (e: IOException) {
                        // Only parse errors are caught here; request failures reach errorHandler
                        // directly, since it is also the retriever's error callback.
                        errorHandler.onError(e)
                    }
                },
                errorHandler
        )
    }

    fun getEDLDocumentMetadata(
        documentCode: String?,
        issuingCountry: String?,
        edlVersion: Int,
        successHandler: SuccessHandler<DocumentMetadataResult?>,
        errorHandler: ErrorHandler
    ) {
        if (!canQuery()) {
            throw IllegalStateException("Only call getEDLDocumentMetadata() when canQuery() returns true!")
        }
        (readIdSession as MetadataRetriever).getEDLDocumentInfo(
                documentCode,
                issuingCountry,
                edlVersion.toString(),
                { metadata ->
                    try {
                        val metadataDB = MetadataDB(ByteArrayInputStream(metadata))
                        val documentVersion = metadataDB.getDocumentVersion(
                                documentCode,
                                issuingCountry,
                                edlVersion
                        )
                        successHandler.onSuccess(buildMetadata(metadataDB, documentVersion))
                    } catch (e: IOException) {
                        errorHandler.onError(e)
                    }
                },
                errorHandler
        )
    }

    private fun buildMetadata(
        metadataDB: MetadataDB,
        documentVersion: DocumentVersion?
    ) : DocumentMetadataResult {
        // The timestamp is the database's creation time, not the time of this fetch.
        val metadata = DocumentMetadataResult(
                DocumentMetadata.Source.SERVER,
                metadataDB.creationTimeStamp,
                documentVersion
        )
        // With no logger both calls are skipped; otherwise each result is logged and sent on its
        // own.
        analyticsLogger?.logDocumentMetadata(metadata)
        analyticsLogger?.sendLog()
        return metadata
    }
}
