package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.results.DeviceNFCLocation
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Fetches the device NFC location for the given session.
 */
internal class FetchDeviceNfcLocationCoroutine(
    private val viewModel: NFCViewModel,
    private val session: ReadIDSession?
) {
    /**
     * Reads the device NFC location from nfcInfoRepository for this session.
     */
    suspend fun run(): DeviceNFCLocation = viewModel.nfcInfoRepository.getDeviceNFCLocation(session)
}
