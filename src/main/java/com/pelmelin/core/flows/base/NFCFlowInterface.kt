@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.AccessControlOption
import com.pelmelin.core.configuration.DataGroup
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference
import com.pelmelin.core.configuration.NFCResultScreenConfiguration
import java.io.InputStream

/**
 * NFC chip reading settings shared by the flows that read a chip.
 */
interface NFCFlowInterface {
    /**
     * This function populates the store with certificate hashes and certificates which will be used to validate the document signer certificate.
     *
     * @param versionInfo: Used to identify the master list. This can be a version number or a hash.
     * @param masterListInputStream: The master list input stream
     * @param certificateInputStream: The CSCA certificates which will be used as the root of trust. This has to be the matching CSCA certificates for the set master list.
     */
    fun addCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream)

    /**
     * This function populates the store with certificate hashes and certificates which will be used to validate the document signer certificate.
     *
     * @param masterListInputStream: The master list input stream
     * @param certificateInputStream: The CSCA certificates which will be used as the root of trust. This has to be the matching CSCA certificates for the set master list.
     */
    fun addCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream)

    /**
     * Allow NFC data groups to be skipped after an amount of attempts.
     *
     * The NFC reader will then only attempt to read data groups that were optional with previous attempts.
     *
     * Optional.
     */
    @get:JvmName("allowSkipReadingAfterAttempts")
    var allowSkipReadingAfterAttempts: Int

    /**
     * The access control option you want the library to use.
     */
    var accessControlOption: AccessControlOption

    /**
     * Whether NFC reading may be resumed.
     *
     * Optional.
     */
    var allowResumeNFCReading: Boolean

    /**
     * The data groups that can be read from the NFC-chip if they're available.
     */
    var allowedDataGroupsToRead: List<DataGroup>?

    /**
     * The APDU frame size to be sent.
     */
    var extendedLengthAPDUPreference: ExtendedLengthAPDUPreference

    /**
     * The UI configuration for the NFC flow result screen.
     */
    @get:JvmName("getNFCResultScreenConfiguration")
    val nfcResultScreenConfiguration: NFCResultScreenConfiguration

    /**
     * The certificates to be used for revocation list validation.
     */
    val trustedCertStores: Collection<Any>

    /**
     * This function populates the store with certificate hashes and certificates which will be used to validate the document signer certificate.
     *
     * @param versionInfo: Used to identify the master list. This can be a version number or a hash.
     * @param masterListInputStream: The master list input stream
     * @param certificateInputStream: The CSCA certificates which will be used as the root of trust. This has to be the matching CSCA certificates for the set master list.
     */
    fun setCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream)

    /**
     * This function populates the store with certificate hashes and certificates which will be used to validate the document signer certificate.
     *
     * @param masterListInputStream: The master list input stream
     * @param certificateInputStream: The CSCA certificates which will be used as the root of trust. This has to be the matching CSCA certificates for the set master list.
     */
    fun setCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream)

    /**
     * If set to true, images will be read from NFC if available. Optional.
     *
     * If set to false, images will not be read from NFC.
     */
    @get:JvmName("shouldReadImages")
    var shouldReadImages: Boolean

    /**
     * If this is set to true, a NFC instruction carousel will be shown at the beginning of the flow.
     */
    @get:JvmName("shouldShowInstructionCarousel")
    var shouldShowInstructionCarousel: Boolean

    /**
     * If this is set to false, the NFC result screen will not be shown after reading NFC data.
     *
     * Optional.
     */
    @get:JvmName("shouldShowNFCResult")
    var shouldShowNFCResult: Boolean
}
