/*
 * An NFCFlow typed as NFCOnlyFlowInterface, holding a settable NFCAccessKey and an optional
 * DocumentInfo.
 */
package com.pelmelin.nfc.flows

import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.flows.base.NFCOnlyFlowInterface
import com.pelmelin.nfc.flows.base.NFCFlow

class NFCOnlyFlow(override var nfcAccessKey: NFCAccessKey, override var documentInfo: DocumentInfo?) : NFCFlow(), NFCOnlyFlowInterface
