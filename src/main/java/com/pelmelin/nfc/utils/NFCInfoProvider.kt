package com.pelmelin.nfc.utils

import android.content.Context
import com.pelmelin.core.repositories.ReadIDSessionRepository
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.results.NFCChipSupport
import com.pelmelin.core.utils.ChipUtils
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.ReflectionUtils
import com.pelmelin.core.utils.isClientServerSession
import com.pelmelin.nfc.flows.NFCOnlyFlow
import java.io.IOException
import kotlin.jvm.JvmStatic
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * A class to get NFC-related information about the device and the document.
 *
 * When this class needs to request a [ReadIDSession] from the server and the request fails, a
 * default result is returned instead of the actual result.
 */
public object NFCInfoProvider {
    private const val METADATA_ASSET_FILENAME: String = "metadata.enc"
    private const val TAG: String = "NFCInfoProvider"

    /**
     * Get the approximate location of the NFC antenna on the device.
     *
     * @param context The context for reading the resources.
     * @param nfcOnlyFlow The NFC flow that should take care of the NFC process.
     * @param deviceNFCLocationResultCallback The callback to receive the result.
     */
    @JvmStatic
    public fun getDeviceNFCLocation(
        context: Context,
        nfcOnlyFlow: NFCOnlyFlow,
        deviceNFCLocationResultCallback: DeviceNFCLocationResultCallback
    ) {
        LogUtils.i(TAG, "Requesting device NFC location")
        // Device location does not depend on the document, so a null documentInfo is accepted
        // here, unlike the other two queries.
        sanityChecks(context, nfcOnlyFlow, false)
        // The three branches are tried in order: a session already on the flow, then a client-only
        // setup, which gets a fresh empty ReadIDSession, and only a client-server setup without a
        // session triggers a server request.
        when {
            nfcOnlyFlow.readIDSession != null -> {
                ChipUtils.getDeviceNFCLocation(context, nfcOnlyFlow.readIDSession) {
                    deviceNFCLocationResultCallback.onResult(it)
                }
            }
            !nfcOnlyFlow.isClientServerSession() -> {
                ChipUtils.getDeviceNFCLocation(context, ReadIDSession()) {
                    deviceNFCLocationResultCallback.onResult(it)
                }
            }
            else -> {
                // A new repository is made per call. Exactly one of the two callbacks delivers the
                // result, so the caller is always answered, even when the request fails.
                ReadIDSessionRepository().getNewReadIDSession(context, nfcOnlyFlow, { session ->
                    ChipUtils.getDeviceNFCLocation(context, session) {
                        deviceNFCLocationResultCallback.onResult(it)
                    }
                }, { errorCause ->
                    val fallback = ChipUtils.defaultDeviceNFCLocation
                    LogUtils.w(TAG, "Returning DeviceNFCLocation.$fallback because unable to request ReadIDSession: ${errorCause.message}")
                    deviceNFCLocationResultCallback.onResult(fallback)
                })
            }
        }
    }

    /**
     * Get the approximate location of the NFC antenna on the document.
     *
     * @param context The context for reading the resources.
     * @param nfcOnlyFlow The NFC flow that should take care of the NFC process.
     * @param documentNFCLocationResultCallback The callback to receive the result.
     */
    @JvmStatic
    public fun getDocumentNFCLocation(
        context: Context,
        nfcOnlyFlow: NFCOnlyFlow,
        documentNFCLocationResultCallback: DocumentNFCLocationResultCallback
    ) {
        LogUtils.i(TAG, "Requesting document NFC location")
        // Throws IllegalArgumentException before any work if documentInfo is null or the setup is
        // inconsistent; no callback is invoked in that case.
        sanityChecks(context, nfcOnlyFlow, true)
        when {
            nfcOnlyFlow.readIDSession != null -> {
                ChipUtils.getDocumentNFCLocation(context, nfcOnlyFlow.readIDSession, nfcOnlyFlow.documentInfo) {
                    documentNFCLocationResultCallback.onResult(it)
                }
            }
            !nfcOnlyFlow.isClientServerSession() -> {
                ChipUtils.getDocumentNFCLocation(context, ReadIDSession(), nfcOnlyFlow.documentInfo) {
                    documentNFCLocationResultCallback.onResult(it)
                }
            }
            else -> {
                ReadIDSessionRepository().getNewReadIDSession(context, nfcOnlyFlow, { session ->
                    ChipUtils.getDocumentNFCLocation(context, session, nfcOnlyFlow.documentInfo) {
                        documentNFCLocationResultCallback.onResult(it)
                    }
                }, { errorCause ->
                    val fallback = ChipUtils.defaultDocumentNFCLocation
                    LogUtils.w(TAG, "Returning DocumentNFCLocation.$fallback because unable to request ReadIDSession: ${errorCause.message}")
                    documentNFCLocationResultCallback.onResult(fallback)
                })
            }
        }
    }

    /**
     * Get the NFC chip support of the document.
     *
     * @param context The context for reading the resources.
     * @param nfcOnlyFlow The NFC flow that should take care of the NFC process.
     * @param resultCallback The callback to receive the result.
     */
    @JvmStatic
    public fun getNFCChipSupport(
        context: Context,
        nfcOnlyFlow: NFCOnlyFlow,
        resultCallback: NFCInfoProvider.ResultCallback
    ) {
        LogUtils.i(TAG, "Requesting NFC chip support")
        // Same precondition as the document location: documentInfo must be set, since it is passed
        // on to ChipUtils.
        sanityChecks(context, nfcOnlyFlow, true)
        when {
            nfcOnlyFlow.readIDSession != null -> {
                ChipUtils.getNFCChipSupport(context, nfcOnlyFlow.readIDSession, nfcOnlyFlow.documentInfo) {
                    resultCallback.onResult(it)
                }
            }
            !nfcOnlyFlow.isClientServerSession() -> {
                ChipUtils.getNFCChipSupport(context, ReadIDSession(), nfcOnlyFlow.documentInfo) {
                    resultCallback.onResult(it)
                }
            }
            else -> {
                ReadIDSessionRepository().getNewReadIDSession(context, nfcOnlyFlow, { session ->
                    ChipUtils.getNFCChipSupport(context, session, nfcOnlyFlow.documentInfo) {
                        resultCallback.onResult(it)
                    }
                }, { errorCause ->
                    val fallback = ChipUtils.defaultNFCChipSupport
                    LogUtils.w(TAG, "Returning NFCChipSupport. $fallback because unable to request ReadIDSession: ${errorCause.message}")
                    resultCallback.onResult(fallback)
                })
            }
        }
    }

    /**
     * Check for valid session setup.
     */
    private fun sanityChecks(context: Context, nfcOnlyFlow: NFCOnlyFlow, checkDocumentInfo: Boolean) {
        // Checked first, so a missing documentInfo is reported even when the setup check would
        // also fail.
        if (checkDocumentInfo && nfcOnlyFlow.documentInfo == null) {
            throw IllegalArgumentException("Flow.documentInfo should not be null.")
        }

        val clientServerSession: Boolean = nfcOnlyFlow.isClientServerSession()
        // MRTDSessionManager is only present when the iddoc-connector dependency is included
        val encryptedMRTDSessionClassFound: Boolean =
            ReflectionUtils.getClassByName(
                "nl.galtatia.iddoc.connector.model.MRTDSessionManager",
                false
            ) != null

        // Check for iddoc-connector dependency
        if (clientServerSession && !encryptedMRTDSessionClassFound) {
            throw IllegalArgumentException("Detected Client-Server setup but iddoc-connector dependency was not found - please add it.")
        }

        // Check for metadata database
        if (!clientServerSession) {
            // Look for metadata asset file
            val metadataFound: Boolean = existsMetadataFileInAssets(context)
            if (!metadataFound) {
                throw IllegalArgumentException("Detected Client-Only setup but the metadata database was not found.")
            }
        }

        // Only a warning: the extra dependency is harmless but unused in a client-only session.
        if (!clientServerSession && encryptedMRTDSessionClassFound) {
            LogUtils.w(TAG, "Detected client-only session, although iddoc-connector dependency was found.")
        }
    }

    /**
     * Only the top level of the assets directory is listed, so the file must sit there and not in
     * a subfolder. A null listing or an IOException counts as not found.
     */
    private fun existsMetadataFileInAssets(context: Context): Boolean {
        try {
            val assets = context.assets.list("")
            return assets?.any { it == METADATA_ASSET_FILENAME } == true
        } catch (ioe: IOException) {
            return false
        }
    }

    public interface DeviceNFCLocationResultCallback {
        /**
         * Invoked with the requested information.
         *
         * @param deviceNFCLocation The determined location.
         */
        public fun onResult(deviceNFCLocation: DeviceNFCLocation)
    }

    public interface DocumentNFCLocationResultCallback {
        /**
         * Invoked with the requested information.
         *
         * @param documentNFCLocation The determined location.
         */
        public fun onResult(documentNFCLocation: DocumentNFCLocation)
    }

    public interface ResultCallback {
        /**
         * Invoked with the requested information.
         *
         * @param nfcChipSupport The determined chip support.
         */
        public fun onResult(nfcChipSupport: NFCChipSupport)
    }

}
