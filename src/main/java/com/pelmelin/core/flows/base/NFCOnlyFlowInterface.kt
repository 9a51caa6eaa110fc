@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.NFCAccessKey

/**
 * Chip-only flow, so the access data comes from these properties rather than from a camera scan.
 */
interface NFCOnlyFlowInterface : NFCFlowInterface {
    /**
     * The document's data that can be used as an access key to the NFC chip.
     */
    var documentInfo: DocumentInfo?

    /**
     * The access key to use when manual input is set to true.
     */
    @get:JvmName("getNFCAccessKey")
    @set:JvmName("setNFCAccessKey")
    var nfcAccessKey: NFCAccessKey
}
