// COMPILE BRIDGE, to be deleted when src/main/java/com/wellenix/mjcs/nfc/NFCScanning.kt leaves
// staging (issue 13: it needs the reading UI com.pelmelin.*). Until then this class stands where
// NFCScanning is called, with its constructor, calls and listener, and behaves as NFCScanning does
// when the reading library is not part of the app: it records the skipped step on the server
// (nfc/skip) and tells the listener that NFC failed, with the action that comes next.
package com.wellenix.mjcs.nfc

import android.content.Intent
import androidx.activity.ComponentActivity
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener

class NFCScanning(private val activity: ComponentActivity, val enterpriseService: EnterpriseService, val journeyId: String) {

  fun startActivityForResult(responseUpload: ResponseUpload, listener: NfcListener, enableScreenshots: Boolean = false) {
    val next = responseUpload.nextRequiredAction
    val error = NFCInternalError(message = "NFC dependency not included")
    enterpriseService.skipNfc(error.message, journeyId, object : EnterpriseServiceListener<Void> {
      override fun onSuccess(response: Void?) = listener.onFailure(error, next)
      override fun onError(code: Int, message: String) = listener.onFailure(error, next)
    })
  }

  @Suppress("UNUSED_PARAMETER")
  fun handleReadIDUIResult(requestCode: Int, resultCode: Int, data: Intent?, listener: NfcListener) {
    // No reading screen is started, so no result comes back.
  }

  interface NfcListener {
    fun onSuccess(action: Action)
    fun onFailure(error: NFCError, action: Action)
  }
}
