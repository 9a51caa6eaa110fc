/*
 * Holds the settings for an NFC document-reading flow and a list of trusted certificate stores
 * built from CSCA master lists. Stores are created by reflection. addCSCAMasterList looks up a
 * TrustedCertStore class and a static CertUtil method, calls it with a version label and two
 * streams, and appends the result. setCSCAMasterList clears the list first and then adds, and the
 * two-stream overloads pass the label "csca". Callers read the stores through trustedCertStores, a
 * read-only view over the same backing list, so later additions show through it.
 */
package com.pelmelin.nfc.flows.base

import com.pelmelin.core.configuration.AccessControlOption
import com.pelmelin.core.configuration.DataGroup
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference
import com.pelmelin.core.configuration.NFCResultScreenConfiguration
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.utils.ReflectionUtils
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.security.SignatureException
import java.util.Collections

abstract class NFCFlow : Flow(), NFCFlowInterface {

    //Configurable properties
    override var allowResumeNFCReading: Boolean = false
    override var allowedDataGroupsToRead: List<DataGroup>? = null

    override var shouldShowInstructionCarousel: Boolean = true
    override var shouldReadImages: Boolean = true
    override var shouldShowNFCResult: Boolean = true
    override val nfcResultScreenConfiguration = NFCResultScreenConfiguration()
    override var allowSkipReadingAfterAttempts: Int = 2

    override var accessControlOption: AccessControlOption = AccessControlOption.AUTO

    // CSCA

    private val _trustedCertStores: MutableList<Any> = mutableListOf()

    /**
     * A fresh unmodifiable wrapper is made on each read, but it wraps the live list, so it
     * reflects later set and add calls.
     */
    override val trustedCertStores: Collection<Any>
        get() = Collections.unmodifiableCollection(_trustedCertStores)

    /**
     * @throws IllegalStateException if the com.pelmelin:readid-ui-nfc is not included in the project.
     */
    override fun setCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream) {
        // Clearing first makes set replace every earlier store; if the add below throws, the list
        // is left empty.
        _trustedCertStores.clear()
        addCSCAMasterList(versionInfo, masterListInputStream, certificateInputStream)
    }

    override fun setCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream) {
        setCSCAMasterList("csca", masterListInputStream, certificateInputStream)
    }

    override fun addCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream) {
        addCSCAMasterList("csca", masterListInputStream, certificateInputStream)
    }

    /**
     * @throws IllegalStateException if the com.pelmelin:readid-ui-nfc is not included in the project.
     */
    override fun addCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream) {
        // A null class means the lookup failed, and control falls through to the
        // IllegalStateException at the end.
        val clazz = ReflectionUtils.getClassByName("nl.galtatia.cert.TrustedCertStore", true)
        if (clazz != null) {
            try {
                val tcs = ReflectionUtils.invokeStaticMethod(
                    "nl.galtatia.cert.CertUtil",
                    "getTrustedCertStoreFromMasterList",
                    clazz, arrayOf(String::class.java, InputStream::class.java, InputStream::class.java),
                    arrayOf(versionInfo, masterListInputStream, certificateInputStream),
                    true
                )
                // A null store is not accepted either; only a non-null result returns early, so
                // every other path ends in the exception below.
                if (tcs != null) {
                    _trustedCertStores.add(tcs)
                    return
                }
            } catch (e: InvocationTargetException) {
                // Reflection wraps whatever the target method throws. SignatureException and
                // unchecked causes are unwrapped and rethrown as they are, while any other cause
                // is dropped and ends in the IllegalStateException.
                when (e.cause) {
                    is SignatureException -> {
                        throw e.cause as SignatureException
                    }
                    is RuntimeException -> {
                        throw e.cause as RuntimeException
                    }
                }
            }
        }

        // Reached when the class is missing, the call returns null, or the wrapped cause is
        // neither a SignatureException nor a RuntimeException.
        throw IllegalStateException("Unable to set CSCA master list! Add dependency: com.pelmelin:readid-ui-nfc")
    }

    override var extendedLengthAPDUPreference: ExtendedLengthAPDUPreference =
        ExtendedLengthAPDUPreference.DISABLED
}
