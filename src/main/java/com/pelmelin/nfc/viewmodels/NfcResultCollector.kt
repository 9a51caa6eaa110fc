/*
 * Feeds each NfcState from the read into the view model, together with the flow and session fixed
 * at construction.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.flows.base.Flow
import com.pelmelin.nfc.model.NfcState
import kotlinx.coroutines.flow.FlowCollector
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Collects [NfcState] emissions and forwards them to
 * [NFCViewModel.handleState].
 */
internal class NfcResultCollector(
    private val viewModel: NFCViewModel,
    private val flow: Flow?,
    private val session: ReadIDSession
) : FlowCollector<NfcState> {

    override suspend fun emit(value: NfcState) {
        // The collector stays suspended until handleState returns.
        viewModel.handleState(value, flow, session)
    }
}
