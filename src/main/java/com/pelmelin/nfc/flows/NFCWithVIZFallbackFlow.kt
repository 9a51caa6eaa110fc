/*
 * A VIZNFCFlow with no changes, also typed as NFCWithVIZFallbackFlowInterface.
 */
package com.pelmelin.nfc.flows

import com.pelmelin.core.flows.base.NFCWithVIZFallbackFlowInterface
import com.pelmelin.nfc.flows.base.VIZNFCFlow

internal class NFCWithVIZFallbackFlow : VIZNFCFlow(), NFCWithVIZFallbackFlowInterface
