/*
 * Builds an MRTDConfiguration for one read attempt from values gathered through chained
 * with-methods. build() requires a session, an access key and a document type, starts from fixed
 * defaults and then applies, in order, the extended-length choice, the access control choice, the
 * debug flag and any internal overrides, so later steps can override earlier ones.
 * SessionStateStore supplies per-session history, so the result changes across retries: extended
 * length is used only on the first attempt, and after a failed access the PACE flag is flipped.
 * Document metadata supplies both the extended-length fallback flag and the access control
 * limitation.
 */
package nl.galtatia.nfcjmrtd

import nl.galtatia.docmetadata.AccessControlLimitationType
import nl.galtatia.mrtd.model.AccessControlType
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.MRTDConfiguration
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption
import nl.galtatia.nfclocation.DocumentMetadataResult
import nl.galtatia.nfcjmrtd.utils.SessionStateStore
import org.jmrtd.AccessKeySpec
import org.jmrtd.PACEKeySpec

class MRTDConfigurationBuilder {
    /**
     * Each nullable field stays null until its with-method sets it, and build() treats null as
     * "not set": the required three fail the build, the others leave the default untouched.
     */
    private var readIDSession: ReadIDSession? = null
    private var accessKeySpec: AccessKeySpec? = null
    private var accessControlOption: MRTDReadRequestBuilder.AccessControlOption? = null
    private var extendedLengthAPDUPreference: MRTDReadRequestBuilder.ExtendedLengthAPDUPreference? = null
    private var documentType: DocumentType? = null
    private var aaEnabled: Boolean? = null
    private var eaccaEnabled: Boolean? = null
    private var allowedFIDs: ArrayList<Short>? = null
    /**
     * Unlike the nullable toggles, this is always written into the configuration, so leaving it
     * unset turns debug mode off.
     */
    private var debugEnabled: Boolean = false
    private var internalConfiguration: InternalConfiguration? = null
    private var documentMetadata: DocumentMetadataResult? = null

    /** Create a default MRTDConfiguration */
    private fun createDefaultConfiguration(): MRTDConfiguration =
        MRTDConfiguration.createMRTDConfiguration().apply {
            // Baseline values: BAC on, PACE off, extended length off with a block size of 2000,
            // aaEnabled and eaccaEnabled on. build() always rewrites extendedLengthAPDUEnabled,
            // and changes the BAC/PACE flags only when a known access type is resolved.
            bacByDefaultEnabled = true
            paceEnabled = false
            extendedLengthMaxBufferBlockSize = 2000
            extendedLengthAPDUEnabled = false
            aaEnabled = true
            eaccaEnabled = true
        }

    fun withReadIDSession(readIDSession: ReadIDSession) = apply {
        this.readIDSession = readIDSession
    }

    fun withEaccaEnabled(eaccaEnabled: Boolean?) = apply {
        this.eaccaEnabled = eaccaEnabled
    }

    /**
     * The Android-specific limitation wins over the general one; without metadata or a
     * documentVersion the result is null, which resolveAccessControlType treats as no limitation.
     */
    private fun resolveAccessControlLimitation(): AccessControlLimitationType? =
        documentMetadata?.documentVersion?.let { version ->
            version.accessControlLimitationAndroid ?: version.accessControlLimitation
        }

    fun withAccessKeySpec(accessKey: AccessKeySpec) = apply {
        this.accessKeySpec = accessKey
    }

    fun withAccessControlOption(accessControlOption: MRTDReadRequestBuilder.AccessControlOption?) = apply {
        this.accessControlOption = accessControlOption
    }

    fun withExtendedLengthAPDUPreference(extendedLengthAPDUPreference: MRTDReadRequestBuilder.ExtendedLengthAPDUPreference?) = apply {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference
    }

    fun withDocumentType(documentType: DocumentType?) = apply {
        this.documentType = documentType
    }

    fun withAaEnabled(aaEnabled: Boolean?) = apply {
        this.aaEnabled = aaEnabled
    }

    fun withAllowedFIDs(allowedFIDs: ArrayList<Short>?) = apply {
        this.allowedFIDs = allowedFIDs
    }

    fun withDebugEnabled(debugEnabled: Boolean) = apply {
        this.debugEnabled = debugEnabled
    }

    internal fun withInternalConfiguration(internalConfiguration: InternalConfiguration?) = apply {
        this.internalConfiguration = internalConfiguration
    }

    fun withDocumentMetadata(documentMetadata: DocumentMetadataResult?) = apply {
        this.documentMetadata = documentMetadata
    }

    fun build(): MRTDConfiguration {
        val session = readIDSession
        val keySpec = accessKeySpec
        val docType = documentType
        val fids = allowedFIDs

        // Local copies let the null checks smart-cast, because the mutable properties themselves
        // cannot be smart-cast.
        if (session == null || keySpec == null || docType == null) {
            throw IllegalArgumentException("ReadIDSession, AccessKey and DocumentType must not be null")
        }

        val config = createDefaultConfiguration()
        config.documentType = docType

        // When no FID list is given, the configuration's own default list is kept.
        fids?.let {
            config.allowedFIDs = it
        }

        // Internal configuration is applied last, so its extended-length value replaces the one
        // computed here.
        applyExtendedLengthConfiguration(config, session, extendedLengthAPDUPreference)
        applyAccessControlConfiguration(config, keySpec, accessControlOption, resolveAccessControlLimitation(), session)
        config.debugModeEnabled = debugEnabled
        applyInternalConfiguration(config, internalConfiguration)

        return config
    }

    private fun applyExtendedLengthConfiguration(
        config: MRTDConfiguration,
        readIDSession: ReadIDSession,
        extendedLengthAPDUPreference: MRTDReadRequestBuilder.ExtendedLengthAPDUPreference?
    ) {
        // Missing metadata counts as no fallback support, which turns extended length off.
        val fallbackSupported = documentMetadata?.documentVersion?.isExtendedLengthAPDUFallbackSupported ?: false
        config.extendedLengthAPDUEnabled = shouldUseExtendedLength(
            SessionStateStore.getAttemptCount(readIDSession),
            extendedLengthAPDUPreference,
            fallbackSupported
        )
    }

    private fun applyAccessControlConfiguration(
        config: MRTDConfiguration,
        accessKey: AccessKeySpec,
        accessControlOption: MRTDReadRequestBuilder.AccessControlOption?,
        accessControlLimitation: AccessControlLimitationType?,
        readIDSession: ReadIDSession
    ) {
        val resolvedType = resolveAccessControlType(accessKey, accessControlOption, accessControlLimitation)

        // UNKNOWN, which comes from a null option, keeps the baseline of BAC on and PACE off.
        when (resolvedType) {
            AccessControlType.BAC, AccessControlType.BAP -> {
                config.bacByDefaultEnabled = true
                config.paceEnabled = false
            }
            AccessControlType.PACE -> {
                // BAC stays enabled alongside PACE.
                config.bacByDefaultEnabled = true
                config.paceEnabled = true
            }
            else -> {
                // Leave defaults untouched
            }
        }

        // If access has failed before in this session, flip the PACE choice so the other method is
        // tried, unless the key works only with PACE or an ONLY option leaves no other method.
        val hasOtherMethod = !worksOnlyWithPace(accessKey) &&
                accessControlOption != AccessControlOption.BAC_ONLY && accessControlOption != AccessControlOption.PACE_ONLY
        // Example: AUTO with no limitation resolves to BAC, so PACE is off; after a failed access
        // it becomes true. PACE_PREFERRED goes the other way, from true to false.
        if (SessionStateStore.hasFailedAccess(readIDSession) && hasOtherMethod) {
            config.paceEnabled = !config.paceEnabled
        }

        // Nullable toggles should only be applied when explicitly set.
        aaEnabled?.let { config.aaEnabled = it }
        // aaEnabled and eaccaEnabled are written only when they were set explicitly; null keeps
        // the default of true.
        eaccaEnabled?.let { config.eaccaEnabled = it }
    }

    private fun applyInternalConfiguration(
        config: MRTDConfiguration,
        internalConfiguration: InternalConfiguration?
    ) {
        internalConfiguration?.let { internal ->
            internal.extendedLengthAPDUEnabled?.let { value ->
                config.extendedLengthAPDUEnabled = value
                // The block size is copied only together with an explicit extended-length value,
                // replacing the default of 2000.
                config.extendedLengthMaxBufferBlockSize = internal.extendedLengthMaxBufferBlockSize
            }
            // Zero is treated as unset and keeps the configuration's existing timeout.
            if (internal.nfcMinimalIsoDepTimeout != 0) {
                config.nfcMinimalIsoDepTimeout = internal.nfcMinimalIsoDepTimeout
            }
        }
    }

    private fun shouldUseExtendedLength(
        previousAttemptsCount: Int,
        extendedLengthAPDUPreference: MRTDReadRequestBuilder.ExtendedLengthAPDUPreference?,
        isExtendedLengthAPDUFallbackSupported: Boolean
    ): Boolean {
        // Example: preference AUTO, fallback supported and 0 prior attempts gives true. On any
        // retry (count 1 or more), or with DISABLED or null, the result is false.
        return extendedLengthAPDUPreference == MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.AUTO &&
                isExtendedLengthAPDUFallbackSupported &&
                previousAttemptsCount == 0
    }

    /**
     * Determines the effective access control type based on preference, limitation, and options.
     */
    private fun resolveAccessControlType(
        accessKey: AccessKeySpec,
        accessControlOption: MRTDReadRequestBuilder.AccessControlOption?,
        limitation: AccessControlLimitationType?
    ): AccessControlType {
        // A key that works only with PACE forces PACE even when the option is BAC_ONLY.
        if (worksOnlyWithPace(accessKey)) {
            return AccessControlType.PACE
        }

        // Example: AUTO with NO_BAC gives PACE, and PACE_PREFERRED with NO_PACE gives BAC. The
        // ONLY options ignore the limitation.
        return when (accessControlOption) {
            AccessControlOption.AUTO, AccessControlOption.BAC_PREFERRED ->
                if (limitation != AccessControlLimitationType.NO_BAC) AccessControlType.BAC else AccessControlType.PACE
            AccessControlOption.PACE_PREFERRED ->
                if (limitation != AccessControlLimitationType.NO_PACE) AccessControlType.PACE else AccessControlType.BAC
            AccessControlOption.BAC_ONLY -> AccessControlType.BAC
            AccessControlOption.PACE_ONLY -> AccessControlType.PACE
            null -> AccessControlType.UNKNOWN
        }
    }

    /** A PACE key other than the MRZ key (CAN, PIN, PUK) works only with PACE. */
    private fun worksOnlyWithPace(accessKey: AccessKeySpec) =
        accessKey is PACEKeySpec && accessKey.keyReference != 1.toByte()

    companion object {
    }
}
