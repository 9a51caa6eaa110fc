/*
 * An NFCWithVIZFlow for the access-control interface: manual input defaults to MRZ_ONLY, and VIZ
 * confirmation is switched off at construction through a property that just delegates upward.
 */
package com.pelmelin.nfc.flows

import com.pelmelin.core.configuration.ManualInputMode
import com.pelmelin.core.flows.base.NFCWithAccessControlFlowInterface

internal class NFCWithAccessControlFlow : NFCWithVIZFlow(), NFCWithAccessControlFlowInterface {
    override var manualInputMode: ManualInputMode = ManualInputMode.MRZ_ONLY

    override var shouldShowVIZConfirmation: Boolean
        get() = super<NFCWithVIZFlow>.shouldShowVIZConfirmation
        set(value) {
            super<NFCWithVIZFlow>.shouldShowVIZConfirmation = value
        }

    init {
        shouldShowVIZConfirmation = false
    }
}
