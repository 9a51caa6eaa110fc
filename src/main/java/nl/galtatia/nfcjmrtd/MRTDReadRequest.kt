/*
 * Holds the settings for one document read. The session, access key, preferences, trusted
 * certificate stores and keystore type are fixed at construction, while feature switches and
 * limits are read from the wrapped MRTDConfiguration. The internal constructor keeps creation
 * inside the module, and MRTDReadRequestBuilder.createReadRequest is the caller shown.
 */
package nl.galtatia.nfcjmrtd

import nl.galtatia.cert.TrustedCertStore
import nl.galtatia.mrtd.model.MRTDConfiguration
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ValueOrDefault
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.ExtendedLengthAPDUPreference
import org.jmrtd.AccessKeySpec

/**
 * The configuration is private, so callers reach it only through the derived properties below. The
 * builder passes accessControlOption and extendedLengthAPDUPreference both here and into that
 * configuration.
 */
class MRTDReadRequest internal constructor(
    internal val readIDSession: ReadIDSession,
    internal val accessKeySpec: AccessKeySpec,
    internal val accessControlOption: AccessControlOption?,
    internal val extendedLengthAPDUPreference: ExtendedLengthAPDUPreference?,
    private val mrtdConfiguration: MRTDConfiguration,
    internal val trustedCertStores: Collection<TrustedCertStore>,
    internal val cscaKeyStoreType: String?,
    internal val allowResumeNFCReading: Boolean,

) {
    internal val allowedFIDs get() = mrtdConfiguration.allowedFIDs
    internal val documentType get() = mrtdConfiguration.documentType
    /**
     * Each of these getters is evaluated on every access rather than stored, so every read goes
     * back to the configuration and runs its field through ValueOrDefault.valueOrDefault.
     */
    internal val extendedLengthMaxBufferBlockSize get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.extendedLengthMaxBufferBlockSize)
    internal val nfcMinimalIsoDepTimeout get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.nfcMinimalIsoDepTimeout)
    internal val nfcReaderModePresenceCheckDelay get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.nfcReaderModePresenceCheckDelay)
    internal val isAAEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.aaEnabled)
    internal val isBACByDefaultEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.bacByDefaultEnabled)
    internal val isDSCSEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.dscsEnabled)
    internal val isDebugModeEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.debugModeEnabled)
    internal val isEACCAEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.eaccaEnabled)
    internal val isExtendedLengthAPDUEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.extendedLengthAPDUEnabled)
    internal val isPACEEnabled get() = ValueOrDefault.valueOrDefault(mrtdConfiguration.paceEnabled)
}
