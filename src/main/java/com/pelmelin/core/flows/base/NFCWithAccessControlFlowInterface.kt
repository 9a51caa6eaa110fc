package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.ManualInputMode

/**
 * Adds the manual input switch on top of the VIZ plus NFC settings.
 */
interface NFCWithAccessControlFlowInterface : NFCWithVIZFlowInterface {
    /**
     * Set whether to use manual input mode or not.
     */
    var manualInputMode: ManualInputMode
}
