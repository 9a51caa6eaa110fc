/*
 * Answers NFC questions for a session: whether the phone has an NFC adapter, whether the
 * document's chip is supported, where the chip sits on the document and where the antenna sits on
 * the device. ChipUtils reports each answer through a callback. The suspend functions wrap each
 * call in suspendCoroutine with the matching callback adapter, so callers just await a value.
 */
package com.pelmelin.core.repositories

import android.content.Context

import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.results.NFCChipSupport
import com.pelmelin.core.utils.ChipUtils
import com.pelmelin.core.utils.NfcUtils

import nl.galtatia.mrtd.model.ReadIDSession

import kotlin.coroutines.suspendCoroutine

internal class NFCInfoRepository(private val context: Context) {

    class NFCInfo(
        val nfcChipSupport: NFCChipSupport,
        val documentNFCLocation: DocumentNFCLocation,
        val deviceNFCLocation: DeviceNFCLocation
    )

    fun hasNfcAdapter(): Boolean {
        return with(NfcUtils) { context.isNfcSupported() }
    }

    suspend fun getAllInfo(
        readIDSession: ReadIDSession?,
        documentInfo: DocumentInfo?
    ): NFCInfo {
        // The three lookups run one after another, each waiting for its callback before the next
        // starts.
        val chipSupport = getChipSupport(readIDSession, documentInfo)
        val documentNFCLocation = getDocumentNFCLocation(readIDSession, documentInfo)
        val deviceNFCLocation = getDeviceNFCLocation(readIDSession)

        return NFCInfo(
            chipSupport,
            documentNFCLocation,
            deviceNFCLocation
        )
    }

    suspend fun getChipSupport(
        readIDSession: ReadIDSession?,
        documentInfo: DocumentInfo?
    ) = suspendCoroutine<NFCChipSupport>{
        // If ChipUtils never calls back, the coroutine stays suspended; a second callback would
        // throw, because a continuation can be resumed only once.
        ChipUtils.getNFCChipSupport(context, readIDSession, documentInfo, ChipSupportResultCallback(it))
    }

    suspend fun getDeviceNFCLocation(readIDSession: ReadIDSession?) = suspendCoroutine<DeviceNFCLocation>{
        ChipUtils.getDeviceNFCLocation(context, readIDSession, DeviceLocationResultCallback(it))
    }

    suspend fun getDocumentNFCLocation(
        readIDSession: ReadIDSession?,
        documentInfo: DocumentInfo?
    ) = suspendCoroutine<DocumentNFCLocation>{
        ChipUtils.getDocumentNFCLocation(
            context,
            readIDSession,
            documentInfo,
            DocumentLocationResultCallback(it)
        )
    }

    fun preloadDeviceNFCLocation(readIDSession: ReadIDSession) {
        // Only starts the lookup ahead of time; the result is not used here.
        ChipUtils.getDeviceNFCLocation(context, readIDSession) { }
    }
}
