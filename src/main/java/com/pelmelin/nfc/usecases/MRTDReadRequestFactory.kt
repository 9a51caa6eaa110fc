/*
 * Turns an NFC access key, the flow settings and the stored NFC preferences into an
 * MRTDReadRequest for the reader library. The key decides both the document type and the access
 * key spec. A single builder is then filled with MRZ data, flow options, preference flags,
 * internal tuning and a certificate source. Only after all of that is `build` called, and the
 * suspending function resumes with the request the builder hands to its callback. The private
 * extensions translate core configuration enums and data groups into the builder's own enums and
 * short file ids.
 */
package com.pelmelin.nfc.usecases

import android.annotation.SuppressLint
import android.content.Context

import com.pelmelin.core.configuration.AccessControlOption
import com.pelmelin.core.configuration.CANNFCAccessKey
import com.pelmelin.core.configuration.DataGroup
import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.EDLNFCAccessKey
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference
import com.pelmelin.core.configuration.ICAONFCAccessKey
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.nfc.R
import com.pelmelin.nfc.utils.NFCSettings

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import nl.galtatia.cert.TrustedCertStore
import nl.galtatia.euedl.service.BAPKey
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.InternalConfiguration
import nl.galtatia.nfcjmrtd.MRTDReadRequest
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder

import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec

class MRTDReadRequestFactory internal constructor(
    private val context: Context,
    private val nfcPreferences: NFCSettings,
    private val createMRTDReadRequestBuilder: (context: Context) -> MRTDReadRequestBuilder,
) {

    /**
     * Uses real preferences and the library's builder constructor; the primary constructor takes
     * the builder as a function so the caller picks how it is made.
     */
    constructor(context: Context) : this(
        context = context,
        nfcPreferences = NFCSettings(context),
        createMRTDReadRequestBuilder = { MRTDReadRequestBuilder(it) }
    )

    /**
     * Suspends until the builder reports the finished read request.
     */
    suspend fun createReadRequest(
        readIDSession: ReadIDSession,
        flow: Flow,
        nfcAccessKey: NFCAccessKey,
        documentInfo: DocumentInfo?,
    ): MRTDReadRequest {
        // Throws IllegalStateException for other flows; after this check `flow` is smart-cast,
        // which the NFCFlowInterface extensions below rely on.
        check(flow is NFCFlowInterface) {
            "Flow should be an NFCFlowInterface"
        }

        val documentType: DocumentType
        val accessKeySpec: AccessKeySpec
        // Both vals are assigned in every branch or the branch throws, so the compiler accepts
        // them as definitely initialised afterwards.
        when (nfcAccessKey) {
            is CANNFCAccessKey -> {
                // A CAN key can serve either kind of document, so its own type field decides: only
                // EU_DRIVING_LICENCE maps to EU_EDL, and any other value maps to ICAO_MRTD.
                documentType =
                    if (nfcAccessKey.documentType == com.pelmelin.core.configuration.DocumentType.EU_DRIVING_LICENCE) {
                        DocumentType.EU_EDL
                    } else {
                        DocumentType.ICAO_MRTD
                    }
                accessKeySpec = PACEKeySpec.createCANKey(nfcAccessKey.CAN)
            }
            is ICAONFCAccessKey -> {
                // The dates may contain the text of this string resource; each occurrence is
                // replaced with "<" before the BAC key is built, while the document number is
                // passed unchanged.
                val chevrons = context.getString(R.string.readid_value_x)
                documentType = DocumentType.ICAO_MRTD
                accessKeySpec = BACKey(
                    nfcAccessKey.documentNumber,
                    nfcAccessKey.dateOfBirth.replace(chevrons, "<"),
                    nfcAccessKey.dateOfExpiry.replace(chevrons, "<")
                )
            }
            is EDLNFCAccessKey -> {
                // Driving licences use a BAP key derived from the whole MRZ string instead of
                // separate fields.
                documentType = DocumentType.EU_EDL
                accessKeySpec = BAPKey(nfcAccessKey.MRZ)
            }
            else -> {
                // Any NFCAccessKey subtype not handled above ends the request with this exception
                // rather than guessing a key.
                throw IllegalStateException("Unable to create MRTDReadRequest, because of unknown NFCAccessKey: ${nfcAccessKey::class.java.simpleName}")
            }
        }

        // The builder is configured in place; the fluent chains below return values that are
        // ignored, so every setting must go to this same instance.
        val builder = createMRTDReadRequestBuilder(context)
        builder.applyMrzData(documentType, documentInfo)
        builder.withDebugEnabled(flow.isDebugEnabled)
            .withAccessControlOption(flow.toAccessControlOption())
            .withExtendedLengthAPDUPreference(flow.toExtendedLengthApduPreference())
            .withAllowedFIDs(flow.getAllowedFileIds(documentType))
            .withAllowResumeNFCReading(flow.allowResumeNFCReading)
        // Active authentication and EAC/CA come from stored NFC preferences, not from the flow.
        builder.withAAEnabled(nfcPreferences.isAaEnabled())
            .withEACCAEnabled(nfcPreferences.isEacCaEnabled())
        builder.applyInternalConfiguration()

        // Flow-supplied stores take precedence; the bundled raw resource is consulted only when
        // the flow supplies none.
        val trustedCertStores = flow.trustedCertStores
        if (trustedCertStores.isNotEmpty()) {
            val trustedCertStoreCollection = ArrayList<TrustedCertStore>()
            // Only entries that are TrustedCertStore instances are kept; if none match, an empty
            // list is still passed to the builder.
            trustedCertStores.forEach { customCertificateSource ->
                if (customCertificateSource is TrustedCertStore) {
                    trustedCertStoreCollection.add(customCertificateSource)
                }
            }
            builder.withCSCAFromTrustedCertStores(trustedCertStoreCollection)
        } else {
            // Looks up a raw resource named "csca" in the app's own package at runtime, so an app
            // can ship its own CSCA key store without code changes.
            val key = "csca"
            @SuppressLint("DiscouragedApi")
            val resId = context.resources.getIdentifier(
                key,
                "raw",
                context.packageName
            )
            // getIdentifier returns 0 when no such resource exists; in that case no CSCA source is
            // set at all.
            if (resId != 0) {
                builder.withCSCAKeyStoreFromRawResource(resId)
            }
        }

        // Bridges the builder's callback API to a coroutine: the caller stays suspended until
        // onResult delivers the request.
        return suspendCoroutine { continuation ->
            builder.build(
                readIDSession,
                accessKeySpec,
                object : MRTDReadRequestBuilder.ResultCallback { override fun onResult(mrtdReadRequest: MRTDReadRequest) = continuation.resume(mrtdReadRequest) }
            )
        }
    }

    /**
     * Only an explicit DISABLED stays disabled; every other preference value becomes AUTO.
     */
    private fun NFCFlowInterface.toExtendedLengthApduPreference(): MRTDReadRequestBuilder.ExtendedLengthAPDUPreference {
        return if (extendedLengthAPDUPreference == ExtendedLengthAPDUPreference.DISABLED) {
            MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.DISABLED
        } else {
            MRTDReadRequestBuilder.ExtendedLengthAPDUPreference.AUTO
        }
    }

    /**
     * The document type picks which MRZ setter is used; a missing DocumentInfo still calls that
     * setter, with all nulls.
     */
    private fun MRTDReadRequestBuilder.applyMrzData(
        documentType: DocumentType,
        documentInfo: DocumentInfo?
    ) {
        if (documentType == DocumentType.EU_EDL) {
            if (documentInfo != null) {
                withEDLMRZData(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    documentInfo.EDLVersion,
                )
            } else {
                // Passing nulls here rather than skipping the call keeps the EDL setter invoked
                // for every EDL request.
                withEDLMRZData(
                    null,
                    null,
                    null,
                )
            }
        } else {
            if (documentInfo != null) {
                withICAOMRZData(
                    documentInfo.documentCode,
                    documentInfo.issuingCountry,
                    documentInfo.dateOfBirth,
                    documentInfo.dateOfExpiry,
                )
            } else {
                withICAOMRZData(
                    null,
                    null,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Copies the minimum IsoDep timeout and extended-length buffer size from preferences into a
     * fresh InternalConfiguration before attaching it.
     */
    private fun MRTDReadRequestBuilder.applyInternalConfiguration() {
        val internalConfig = InternalConfiguration()
        internalConfig.apply {
            nfcMinimalIsoDepTimeout = nfcPreferences.getMinimumIsoDepTimeout()
            val bufferSize = nfcPreferences.getExtendedLengthMaxBufferBlockSize()
            // A positive size both enables extended-length APDUs and sets the block size; zero or
            // negative leaves the configuration's own defaults in place.
            if (bufferSize > 0) {
                extendedLengthAPDUEnabled = true
                extendedLengthMaxBufferBlockSize = bufferSize
            }
        }

        withInternalConfiguration(internalConfig)
    }

    /**
     * The four explicit options map one to one; any other value, including ones added later, falls
     * back to AUTO.
     */
    private fun NFCFlowInterface.toAccessControlOption(): MRTDReadRequestBuilder.AccessControlOption {
        return when (accessControlOption) {
            AccessControlOption.BAC_PREFERRED -> MRTDReadRequestBuilder.AccessControlOption.BAC_PREFERRED
            AccessControlOption.PACE_PREFERRED -> MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED
            AccessControlOption.BAC_ONLY -> MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY
            AccessControlOption.PACE_ONLY -> MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY
            else -> MRTDReadRequestBuilder.AccessControlOption.AUTO
        }
    }

    /**
     * Returns null when the flow names no data groups and images are wanted; with images disabled
     * it always returns a concrete list.
     */
    private fun com.pelmelin.core.flows.base.NFCFlowInterface.getAllowedFileIds(documentType: DocumentType): List<Short>? {
        var ids = allowedDataGroupsToRead
            ?.map {
                it.toFileId()
            }
        // Skipping images needs a concrete list to filter, so a missing selection is first
        // replaced by the defaults for the document type.
        if (!shouldReadImages) {
            // File ids of the image data groups that are skipped
            val icaoDg2Id = 0x102
            val icaoDg7Id = 0x107
            val edlDg5Id = 0x5
            val edlDg6Id = 0x6

            // Removes the four image file ids whichever document type the ids came from; for
            // example the 16 ICAO defaults become 14 (0x102 and 0x107 dropped).
            ids = (ids ?: getDefaultDataGroupIds(documentType)).filter {
                when (it) {
                    icaoDg2Id.toShort(), icaoDg7Id.toShort(), edlDg5Id.toShort(), edlDg6Id.toShort() -> false
                    else -> true
                }
            }
        }
        // Null here leaves the choice of files to the builder.
        return ids
    }

    /**
     * Defaults list every data group file id for the type, matching the ICAO and EDL ranges
     * produced by toFileId.
     */
    private fun getDefaultDataGroupIds(documentType: DocumentType): List<Short> {
        return when (documentType) {
            DocumentType.ICAO_MRTD -> {
                listOf<Int>(
                    0x101,
                    0x102,
                    0x103,
                    0x104,
                    0x105,
                    0x106,
                    0x107,
                    0x108,
                    0x109,
                    0x10a,
                    0x10b,
                    0x10c,
                    0x10d,
                    0x10e,
                    0x10f,
                    0x110,
                ).map { item ->
                    item.toShort()
                }
            }
            // EDL file ids are the plain numbers 1 to 14, so EDL_DGn maps to n.
            DocumentType.EU_EDL -> {
                (1..14).map { it.toShort() }
            }
        }
    }

    /**
     * ICAO groups map to 0x100 plus the group number (DG10 becomes 0x10A), while EDL groups map to
     * their bare number.
     */
    private fun DataGroup.toFileId(): Short {
        return when (this) {
            DataGroup.ICAO_DG1 -> 0x101
            DataGroup.ICAO_DG2 -> 0x102
            DataGroup.ICAO_DG3 -> 0x103
            DataGroup.ICAO_DG4 -> 0x104
            DataGroup.ICAO_DG5 -> 0x105
            DataGroup.ICAO_DG6 -> 0x106
            DataGroup.ICAO_DG7 -> 0x107
            DataGroup.ICAO_DG8 -> 0x108
            DataGroup.ICAO_DG9 -> 0x109
            DataGroup.ICAO_DG10 -> 0x10A
            DataGroup.ICAO_DG11 -> 0x10B
            DataGroup.ICAO_DG12 -> 0x10C
            DataGroup.ICAO_DG13 -> 0x10D
            DataGroup.ICAO_DG14 -> 0x10E
            DataGroup.ICAO_DG15 -> 0x10F
            DataGroup.ICAO_DG16 -> 0x110
            DataGroup.EDL_DG1 -> 1
            DataGroup.EDL_DG2 -> 2
            DataGroup.EDL_DG3 -> 3
            DataGroup.EDL_DG4 -> 4
            DataGroup.EDL_DG5 -> 5
            DataGroup.EDL_DG6 -> 6
            DataGroup.EDL_DG7 -> 7
            DataGroup.EDL_DG8 -> 8
            DataGroup.EDL_DG9 -> 9
            DataGroup.EDL_DG10 -> 10
            DataGroup.EDL_DG11 -> 11
            DataGroup.EDL_DG12 -> 12
            DataGroup.EDL_DG13 -> 13
            DataGroup.EDL_DG14 -> 14
        }.toShort()
    }
}
