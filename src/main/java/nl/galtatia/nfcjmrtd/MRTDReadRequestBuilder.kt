/*
 * Collects options for reading an identity document and turns them into an MRTDReadRequest.
 * Callers chain the with methods, which mutate this builder and return it, and must set the
 * document type through withICAOMRZData or withEDLMRZData before calling build. In build the
 * access key is resolved against SessionStateStore and a DocumentDatabase is chosen. Document
 * metadata is then looked up by document type, and the request is built from the builder's state
 * and handed to ResultCallback.
 */
package nl.galtatia.nfcjmrtd

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import nl.galtatia.cert.CertUtil
import nl.galtatia.cert.TrustedCertStore
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.SuccessHandler
import nl.galtatia.nfcjmrtd.utils.SessionStateStore
import nl.galtatia.nfclocation.DocumentDatabase
import nl.galtatia.nfclocation.DocumentMetadataResult
import nl.galtatia.nfclocation.LocalDocumentDatabase
import org.jmrtd.AccessKeySpec
import org.jmrtd.Util

class MRTDReadRequestBuilder(private val context: Context) {
    /**
     * Starts as AUTO and is passed unchanged to both the configuration builder and the request.
     */
    private var accessControlOption: AccessControlOption? = AccessControlOption.AUTO
    private var allowResumeNFCReading: Boolean = false
    private var allowedFIDs: ArrayList<Short>? = null
    private var cscaKeyStoreType: String? = null
    private var dateOfBirth: String? = null
    private var dateOfExpiry: String? = null
    private var debugEnabled: Boolean = false
    private var documentCode: String? = null
    private var documentType: DocumentType? = null
    private var eDLVersion: String? = null
    private var extendedLengthAPDUPreference: ExtendedLengthAPDUPreference? =
        ExtendedLengthAPDUPreference.DISABLED
    private var internalConfiguration: InternalConfiguration? = null
    /**
     * A null value in these two fields means the caller never set them, and that null is forwarded
     * as-is to MRTDConfigurationBuilder.
     */
    private var isAAEnabled: Boolean? = null
    private var isEaccaEnabled: Boolean? = null
    private var issuingCountryCode: String? = null
    private var localDocumentDB: LocalDocumentDatabase? = null
    private var trustedCertStores: Collection<TrustedCertStore> = emptyList()

    /**
     * Reads the builder's fields at call time, so changes made after build starts but before the
     * lookup callback fires would be included.
     */
    private fun buildMRTDConfiguration(
        readIDSession: ReadIDSession,
        accessKey: AccessKeySpec,
        documentMetadataResult: DocumentMetadataResult?,
    ) = MRTDConfigurationBuilder()
        .withDocumentType(documentType)
        .withReadIDSession(readIDSession)
        .withAccessKeySpec(accessKey)
        .withAllowedFIDs(allowedFIDs)
        .withExtendedLengthAPDUPreference(extendedLengthAPDUPreference)
        .withAccessControlOption(accessControlOption)
        .withDocumentMetadata(documentMetadataResult)
        .withAaEnabled(isAAEnabled)
        .withEaccaEnabled(isEaccaEnabled)
        .withDebugEnabled(debugEnabled)
        .withInternalConfiguration(internalConfiguration)
        .build()

    private fun createReadRequest(
        readIDSession: ReadIDSession,
        accessKey: AccessKeySpec,
        documentMetadataResult: DocumentMetadataResult?,
    ): MRTDReadRequest {
        return MRTDReadRequest(
            readIDSession,
            accessKey,
            accessControlOption,
            extendedLengthAPDUPreference,
            buildMRTDConfiguration(readIDSession, accessKey, documentMetadataResult),
            trustedCertStores,
            cscaKeyStoreType,
            allowResumeNFCReading
        )
    }

    /**
     * Always answers through the callback. ICAO documents are looked up by MRZ fields, EU driving
     * licences by code, country and numeric version, and any other type gets null.
     */
    private fun getDocumentMetadata(
        documentDB: DocumentDatabase,
        callback: SuccessHandler<DocumentMetadataResult?>
    ) {
        when (documentType) {
            DocumentType.ICAO_MRTD -> documentDB.lookupDocument(
                documentCode,
                issuingCountryCode,
                dateOfBirth,
                dateOfExpiry,
                callback
            )

            DocumentType.EU_EDL -> try {
                documentDB.lookupDocumentByEdl(
                    documentCode,
                    issuingCountryCode,
                    eDLVersion?.toInt() ?: 0,
                    callback
                )
            } catch (e: NumberFormatException) {
                callback.onSuccess(null)
            }

            else -> callback.onSuccess(null)
        }
    }

    /**
     * A supplied key is stored for the session so later calls without a key can reuse it. Without
     * a key, the stored one is read back, and if none exists an IllegalArgumentException is
     * thrown.
     */
    private fun resolveAccessKey(
        readIDSession: ReadIDSession,
        accessKey: AccessKeySpec?,
    ): AccessKeySpec {
        return if (accessKey != null) {
            SessionStateStore.setAccessKey(accessKey, readIDSession)
            accessKey
        } else {
            SessionStateStore.getAccessKey(readIDSession)
                ?: throw IllegalArgumentException("No access-key was set")
        }
    }

    /**
     * Passes a null key, so this form works only after an earlier build for the same session
     * stored a key.
     */
    fun build(
        readIDSession: ReadIDSession,
        resultCallback: ResultCallback
    ) {
        build(readIDSession, null , resultCallback)
    }

    fun withAAEnabled(isAAEnabled: Boolean): MRTDReadRequestBuilder {
        this.isAAEnabled = isAAEnabled

        return this
    }

    fun withAccessControlOption(accessControlOption: AccessControlOption): MRTDReadRequestBuilder {
        this.accessControlOption = accessControlOption

        return this
    }

    fun withAllowResumeNFCReading( allowResumeNFCReading: Boolean): MRTDReadRequestBuilder {
        this.allowResumeNFCReading = allowResumeNFCReading

        return this
    }

    /**
     * Creates the list on first use, so a builder that never calls this keeps allowedFIDs null
     * rather than empty.
     */
    fun withAllowedFID(fid: Short): MRTDReadRequestBuilder {
        if (allowedFIDs == null) {
            allowedFIDs = ArrayList()
        }
        allowedFIDs?.add(fid)

        return this
    }

    fun withAllowedFIDs(allowedFIDs: List<Short>?): MRTDReadRequestBuilder {
        // Copies the list, so later changes to the caller's list do not reach this builder.
        this.allowedFIDs = if (allowedFIDs == null) null else ArrayList(allowedFIDs)

        return this
    }

    fun withCSCAFromTrustedCertStores(trustedCertStores: Collection<TrustedCertStore>): MRTDReadRequestBuilder {
        this.trustedCertStores = trustedCertStores

        return this
    }

    /**
     * Any failure while opening or loading the BKS keystore is logged and leaves the builder
     * unchanged. If only the conversion to a trusted store fails, the previous trustedCertStores
     * stay but cscaKeyStoreType is still updated.
     */
    fun withCSCAKeyStoreFromRawResource(id: Int): MRTDReadRequestBuilder {
        try {
            val keyStoreInputStream = context.resources.openRawResource(id)

            keyStoreInputStream.use {
                val cscaKeyStore = KeyStore.getInstance("BKS", Util.getBouncyCastleProvider())
                cscaKeyStore.load(keyStoreInputStream, "".toCharArray())

                try {
                    // Replaces any stores set earlier through withCSCAFromTrustedCertStores.
                    trustedCertStores = setOf(CertUtil.getAsTrustedCertStore("csca", cscaKeyStore))
                } catch (e: GeneralSecurityException) {
                    Log.w(
                        "MRTDReadRequestBuilder",
                        "Could not set keystore as trusted certificate store",
                        e
                    )
                }

                cscaKeyStoreType = cscaKeyStore.type
            }
        } catch (e: Exception) {
            Log.w(
                "MRTDReadRequestBuilder",
                "Exception during CSCA keystore loading, continuing with null keystore.",
                e
            )
        }

        return this
    }

    fun withDebugEnabled(debugEnabled: Boolean): MRTDReadRequestBuilder {
        this.debugEnabled = debugEnabled

        return this
    }

    fun withEACCAEnabled(isEaccaEnabled: Boolean): MRTDReadRequestBuilder {
        this.isEaccaEnabled = isEaccaEnabled

        return this
    }

    /**
     * Clears the ICAO dates, so whichever MRZ method is called last decides the document type and
     * the fields used in the lookup.
     */
    fun withEDLMRZData(
        documentCode: String?,
        issuingCountryCode: String?,
        eDLVersion: String?
    ): MRTDReadRequestBuilder {
        documentType = DocumentType.EU_EDL
        this.documentCode = documentCode
        this.issuingCountryCode = issuingCountryCode
        dateOfBirth = null
        dateOfExpiry = null
        this.eDLVersion = eDLVersion

        return this
    }

    fun withExtendedLengthAPDUPreference(extendedLengthAPDUPreference: ExtendedLengthAPDUPreference): MRTDReadRequestBuilder {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference

        return this
    }

    fun withICAOMRZData(
        documentCode: String?,
        issuingCountryCode: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?
    ): MRTDReadRequestBuilder {
        // Clears eDLVersion for the same last-call-wins reason as withEDLMRZData.
        documentType = DocumentType.ICAO_MRTD
        this.documentCode = documentCode
        this.issuingCountryCode = issuingCountryCode
        this.dateOfBirth = dateOfBirth
        this.dateOfExpiry = dateOfExpiry
        eDLVersion = null

        return this
    }

    internal fun withInternalConfiguration(internalConfiguration: InternalConfiguration): MRTDReadRequestBuilder {
        this.internalConfiguration = internalConfiguration

        return this
    }

    @Throws(IOException::class)
    internal fun withMetadataDBFromRawResource(inputStream: InputStream): MRTDReadRequestBuilder {
        // The database stored here replaces the default source when build creates its
        // DocumentDatabase.
        localDocumentDB = LocalDocumentDatabase(inputStream, "", null)

        return this
    }

    /**
     * Both checks before the lookup throw on the calling thread: a missing document type gives
     * IllegalStateException, and a missing key gives IllegalArgumentException from
     * resolveAccessKey. Only a successful lookup path reaches resultCallback.
     */
    fun build(
        readIDSession: ReadIDSession,
        accessKey: AccessKeySpec?,
        resultCallback: ResultCallback
    ) {
        if (documentType == null) {
            throw IllegalStateException("Document type has not been configured")
        }

        val accessKeyToUse = resolveAccessKey(readIDSession, accessKey)

        // Uses the session-only constructor unless withMetadataDBFromRawResource supplied a local
        // database.
        val documentDatabase =
            if (localDocumentDB == null) DocumentDatabase(context, readIDSession) else DocumentDatabase(
                context,
                localDocumentDB!!,
                readIDSession
            )

        // The request is created inside the lookup callback, so any delay in the lookup delays
        // resultCallback.
        getDocumentMetadata(documentDatabase) { documentMetadataResult ->
            resultCallback.onResult(
                createReadRequest(
                    readIDSession,
                    accessKeyToUse,
                    documentMetadataResult
                )
            )
        }
    }

    /**
     * These options are stored by withAccessControlOption and copied into both the configuration
     * and the request.
     */
    enum class AccessControlOption {
        AUTO, BAC_PREFERRED, PACE_PREFERRED, BAC_ONLY, PACE_ONLY
    }

    enum class ExtendedLengthAPDUPreference {
        AUTO, DISABLED
    }

    /**
     * Receives the single request that build produces once the metadata lookup has answered.
     */
    interface ResultCallback {
        fun onResult (mrtdReadRequest: MRTDReadRequest)
    }
}
