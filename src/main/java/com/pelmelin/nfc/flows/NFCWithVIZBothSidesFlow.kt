/*
 * NFCWithVIZFlow, unchanged, also typed as NFCWithVIZBothSidesFlowInterface.
 */
package com.pelmelin.nfc.flows

import com.pelmelin.core.flows.base.NFCWithVIZBothSidesFlowInterface

internal class NFCWithVIZBothSidesFlow : NFCWithVIZFlow(), NFCWithVIZBothSidesFlowInterface
