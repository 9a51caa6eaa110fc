/*
 * Adds to VIZNFCFlow a settable shouldCommitSessionWithoutNFC flag, stored in a private field that
 * starts true; the class is open so other flows extend it.
 */
package com.pelmelin.nfc.flows

import com.pelmelin.core.flows.base.NFCWithVIZFlowInterface
import com.pelmelin.nfc.flows.base.VIZNFCFlow

internal open class NFCWithVIZFlow : VIZNFCFlow(), NFCWithVIZFlowInterface {

    private var _shouldCommitSessionWithoutNFC: Boolean = true

    override var shouldCommitSessionWithoutNFC: Boolean
      get() = _shouldCommitSessionWithoutNFC
      set(value) {
          _shouldCommitSessionWithoutNFC = value
      }

}
