/*
 * Builds a document metadata database once, in init, from the given stream, decrypting it with a
 * cipher from the version string unless that string is empty, then answers lookups by ICAO code or
 * EDL version. Each lookup result is wrapped with CLIENT as its source and the database creation
 * timestamp.
 */
package nl.galtatia.nfclocation

import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import nl.galtatia.docmetadata.DocumentVersion
import nl.galtatia.docmetadata.MetadataDB
import nl.galtatia.mrtd.model.DocumentMetadata
import nl.galtatia.nfcjmrtd.MRTDAnalyticsLogger
import nl.galtatia.nfcjmrtd.utils.CryptoFactory

/**
 * This class reads a local `metadata.enc` database and decrypts it.
 * It mirrors the same output you would normally expect from the server.
 *
 */
class LocalDocumentDatabase @Throws(IOException::class) constructor(inputStream: InputStream, version: String, mrtdAnalyticsLogger: MRTDAnalyticsLogger?) {
    private val metadataDb: MetadataDB
    private val analyticsLogger: MRTDAnalyticsLogger?

    fun getDocument(documentCode: String?, issuingCountry: String?, dateOfBirthString: String?, dateOfExpiryString: String?): DocumentMetadataResult {
        // Never returns null: when no version matches, the result carries a null documentVersion,
        // which DocumentDatabase maps to a null location.
        return wrapVersion(metadataDb.getDocumentVersion(documentCode, issuingCountry, dateOfBirthString, dateOfExpiryString))
    }

    fun getDocumentByEdl(documentCode: String?, issuingCountry: String?, edlVersion: Int): DocumentMetadataResult {
        return wrapVersion(metadataDb.getDocumentVersion(documentCode, issuingCountry, edlVersion))
    }

    /**
     * Helper method to wrap a version nicely
     */
    private fun wrapVersion(version: DocumentVersion?): DocumentMetadataResult {
        val result = DocumentMetadataResult(DocumentMetadata.Source.CLIENT, metadataDb.creationTimeStamp, version)
        // Every lookup is logged and sent, misses included, whenever a logger was given.
        if (analyticsLogger != null) {
            analyticsLogger.logDocumentMetadata(result)
            analyticsLogger.sendLog()
        }
        return result
    }

    init {
        try {
            metadataDb = if (version.isEmpty()) {
                MetadataDB(inputStream)
            } else {
                // A GeneralSecurityException here is rethrown as IOException, the one exception
                // the constructor declares.
                val cipher = CryptoFactory.createCipher(Cipher.DECRYPT_MODE, version)
                val cipherStream = CipherInputStream(inputStream, cipher)
                MetadataDB(cipherStream)
            }
            analyticsLogger = mrtdAnalyticsLogger
        } catch (e: GeneralSecurityException) {
            throw IOException("Could not decrypt database", e)
        }
    }
}
