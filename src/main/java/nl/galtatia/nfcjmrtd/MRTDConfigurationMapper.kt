/*
 * Copies the settings of an MRTDReadRequest onto an existing MRTDConfiguration and converts the
 * builder's enums into the model's enums. copyTo mutates the target it is given and returns that
 * same object, so the caller's instance changes. Allowed FIDs are normalised on the way, and the
 * access priority is derived from the option together with the PACE flag. The two public
 * converters return null for a null input.
 */
package nl.galtatia.nfcjmrtd

import nl.galtatia.mrtd.model.AccessControlPreference
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference
import nl.galtatia.mrtd.model.MRTDConfiguration

/**
 * Maps MRTDReadRequest fields onto MRTDConfiguration.
 */
class MRTDConfigurationMapper {

    /**
     * Every listed field is overwritten, so false, zero or null values in the request replace
     * whatever the target already held.
     */
    fun copyTo(
        mrtdReadRequest: MRTDReadRequest,
        targetMRTDConfiguration: MRTDConfiguration
    ): MRTDConfiguration {
        targetMRTDConfiguration.aaEnabled = mrtdReadRequest.isAAEnabled
        // Example: [0x0102, 0x0101, 0x0102] becomes [0x0101, 0x0102], and an empty list becomes
        // null.
        targetMRTDConfiguration.setAllowedFIDs(normalizeFIDs(mrtdReadRequest.allowedFIDs))
        targetMRTDConfiguration.bacByDefaultEnabled = mrtdReadRequest.isBACByDefaultEnabled
        targetMRTDConfiguration.setCSCAKeyStoreType(mrtdReadRequest.cscaKeyStoreType)
        targetMRTDConfiguration.debugModeEnabled = mrtdReadRequest.isDebugModeEnabled
        targetMRTDConfiguration.documentType = mrtdReadRequest.documentType
        targetMRTDConfiguration.dscsEnabled = mrtdReadRequest.isDSCSEnabled
        targetMRTDConfiguration.eaccaEnabled = mrtdReadRequest.isEACCAEnabled
        targetMRTDConfiguration.extendedLengthAPDUEnabled = mrtdReadRequest.isExtendedLengthAPDUEnabled
        targetMRTDConfiguration.extendedLengthMaxBufferBlockSize = mrtdReadRequest.extendedLengthMaxBufferBlockSize
        targetMRTDConfiguration.nfcMinimalIsoDepTimeout = mrtdReadRequest.nfcMinimalIsoDepTimeout
        targetMRTDConfiguration.nfcReaderModePresenceCheckDelay = mrtdReadRequest.nfcReaderModePresenceCheckDelay
        targetMRTDConfiguration.paceEnabled = mrtdReadRequest.isPACEEnabled
        // Derived from the option and the PACE flag taken together; the option alone does not pick
        // an order for AUTO.
        targetMRTDConfiguration.accessControlPriority = toAccessControlPriority(
            mrtdReadRequest.accessControlOption,
            mrtdReadRequest.isPACEEnabled
        )
        return targetMRTDConfiguration
    }

    /**
     * The explicit options fix the priority. Only AUTO or null fall through to the PACE flag.
     */
    private fun toAccessControlPriority(
        option: MRTDReadRequestBuilder.AccessControlOption?,
        isPACEEnabled: Boolean
    ): MRTDConfiguration.AccessControlPriority =
        when (option) {
            MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY -> MRTDConfiguration.AccessControlPriority.BAC
            MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY -> MRTDConfiguration.AccessControlPriority.PACE
            MRTDReadRequestBuilder.AccessControlOption.BAC_PREFERRED -> MRTDConfiguration.AccessControlPriority.BAC_PACE
            MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED -> MRTDConfiguration.AccessControlPriority.PACE_BAC
            else -> if (isPACEEnabled) {
                MRTDConfiguration.AccessControlPriority.PACE_BAC
            } else {
                MRTDConfiguration.AccessControlPriority.BAC_PACE
            }
        }

    private fun normalizeFIDs(fids: List<Short>?): List<Short>? {
        // Null and empty input both map to null, so the target never receives an empty list.
        return if (fids.isNullOrEmpty()) {
            null
        } else {
            // Duplicates are removed before sorting by numeric Short value, giving a stable
            // ascending list.
            fids.distinct().sorted()
        }
    }

    /**
     * One-to-one mapping; the exhaustive when makes a new option fail to compile until it is
     * mapped.
     */
    fun toAccessControlPreference(
        option: MRTDReadRequestBuilder.AccessControlOption?
    ): AccessControlPreference? =
        when (option) {
            MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY -> AccessControlPreference.BAC_ONLY
            MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY -> AccessControlPreference.PACE_ONLY
            MRTDReadRequestBuilder.AccessControlOption.AUTO -> AccessControlPreference.AUTO
            MRTDReadRequestBuilder.AccessControlOption.BAC_PREFERRED -> AccessControlPreference.BAC_PREFERRED
            MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED -> AccessControlPreference.PACE_PREFERRED
            null -> null
        }

    /**
     * Any constant other than AUTO and DISABLED, as well as null, maps to null.
     */
    fun toExtendedLengthAPDUPreference(
        preference: MRTDReadRequestBuilder.ExtendedLengthAPDUPreference?
    ): ExtendedLengthAPDUPreference? =
        when (preference) {
            MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.AUTO -> ExtendedLengthAPDUPreference.AUTO
            MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.DISABLED -> ExtendedLengthAPDUPreference.DISABLED
            else -> null
        }
}
