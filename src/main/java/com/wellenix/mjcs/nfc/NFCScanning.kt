/*
 * Gates and launches an NFC chip read of an identity document for an enterprise journey, then
 * reports the outcome to a listener. startActivityForResult checks for the reading library, an
 * https base URL and an enabled NFC adapter. It then builds an NFCOnlyFlow from the upload
 * response's entry data via handleResponse and starts the reading screen. The host activity must
 * forward its activity result to handleReadIDUIResult, which ends in onSuccess or, through
 * skipNfc, onFailure. Every failure path notifies the enterprise service first, and both callbacks
 * return the next required action stored at launch.
 */
package com.wellenix.mjcs.nfc

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.nfc.NfcManager

import androidx.activity.ComponentActivity

import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.wellenix.mjcs.MJCS
import com.pelmelin.core.ReadIDUI
import com.pelmelin.core.configuration.DateFormat
import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.ICAONFCAccessKey
import com.pelmelin.core.configuration.NFCResultDataMode
import com.pelmelin.core.results.Failure
import com.pelmelin.core.results.FailureReason
import com.pelmelin.nfc.flows.NFCOnlyFlow
import com.pelmelin.nfc.results.NFCResult

/**
 * The activity queries the NFC system service and launches the reading screen, so its activity
 * result must be routed back to handleReadIDUIResult.
 */
class NFCScanning(private val activity: ComponentActivity, val enterpriseService: EnterpriseService, val journeyId: String) {

  /**
   * Set by each startActivityForResult call and passed to every listener callback; using an
   * instance where it was never set throws UninitializedPropertyAccessException.
   */
  private lateinit var nextRequiredAction: Action

  /**
   * Checks run in order, and the first failing one ends the call through skipNfc without starting
   * any activity. On success nothing is reported here, because the outcome arrives later through
   * handleReadIDUIResult.
   */
  fun startActivityForResult(responseUpload: ResponseUpload, listener: NfcListener, enableScreenshots: Boolean = false) {
    // Stored before any check so the early skipNfc paths can also return it.
    nextRequiredAction = responseUpload.nextRequiredAction

    //Check for NFC dependency
    if (!hasDependency()) {
      skipNfc(listener, NFCInternalError(message = "NFC dependency not included"))
      return
    }

    //Ensure we have an https connection and an IEOS Base URL
    enterpriseService.baseUrl?.let {
      if (it.startsWith("http://")) {
        skipNfc(listener, NFCInternalError(FailureReason.CONNECTION_ERROR.name, "HTTP not allowed"))
        return
      }
    } ?: run {
      skipNfc(listener, NFCInternalError(FailureReason.CONNECTION_ERROR.name, "No Base URL"))
      return
    }

    //Check for NFC capabilities of device
    if (!hasNfc()){
      skipNfc(listener, NFCInternalError(FailureReason.NFC_ACCESS_CONTROL_ERROR.name, "Device does not support NFC"))
      return
    }

    // handleResponse yields either a flow ready to launch or the error describing missing access
    // data.
    handleResponse(responseUpload, enableScreenshots).let { nfcFlow ->
      when (nfcFlow) {
        //If the below check is true we then start the ReadID Activity
        is NFCOnlyFlow -> {
          MJCS.logD(TAG, "startActivityForResult -> NFCActivity")
          val intent = ReadIDUI.createIntent(activity, nfcFlow)
          activity.startActivityForResult(intent, READID_REQUEST_CODE)
        }

        //Present an error on is a required value is not present for the ReadID Flow
        is NFCInternalError -> {
          skipNfc(listener, nfcFlow)
        }

        //Via an Unknown error just skip and continue
        else -> skipNfc(listener)
      }
    }
  }

  /**
   * Success needs the matching request code, RESULT_OK, a non-null session and no stored failure;
   * every other combination ends in handleReadIDFailure or skipNfc.
   */
  fun handleReadIDUIResult(requestCode: Int, resultCode: Int, data: Intent?, listener: NfcListener) {
    MJCS.logD(TAG, "handleReadIDUIResult() -> requestCode:$requestCode")
    val nfcResult = ReadIDUI.getResult(NFCResult::class.java, data)
    val readIDSession = nfcResult?.readIDSession

    // Read before the branches because both paths consult it, and before clearAllData below wipes
    // it.
    val failure = ReadIDUI.getFailure()

    if (requestCode == READID_REQUEST_CODE && resultCode == RESULT_OK) {
      MJCS.logD(TAG, "handleReadIDUIResult() -> ReadID Session is null: ${readIDSession == null}")
      MJCS.logD(TAG, "handleReadIDUIResult() -> Document content is null: ${readIDSession?.documentContent == null}")
      MJCS.logD(TAG, "handleReadIDUIResult() -> Document content face Images: ${readIDSession?.documentContent?.faceImages}")

      // A RESULT_OK without a session still counts as a failure.
      if (readIDSession == null) {
        skipNfc(listener, NFCInternalError(message = "Session ID was empty"))
        MJCS.logD(TAG, "handleReadIDUIResult() -> resultCode:$resultCode -> Session id is null")
      } else {
        failure?.let {
          handleReadIDFailure(it, listener)
        } ?: run {
          MJCS.logD(TAG, "handleReadIDUIResult() -> resultCode:$resultCode -> Success")
          listener.onSuccess(nextRequiredAction)
        }
      }
    } else {
      // Also reached for a foreign request code, where a null failure produces the "Unknown error"
      // report.
      handleReadIDFailure(failure, listener)
    }
    // Runs after the listener path has started, so stored results and failures do not carry into
    // the next scan.
    ReadIDUI.clearAllData()
  }

  /**
   * Maps each library failure reason to one of three error types: NFCNetworkError for session,
   * authorisation, server, SSL, connection and rate problems, NFCCancelledException for a user
   * cancel, and NFCInternalError for device and document problems. The when has no else, so any
   * reason added to the enum stops compilation here.
   */
  private fun handleReadIDFailure(failure: Failure?, listener: NfcListener) {
    MJCS.logD(TAG, "handleReadIDFailure() -> failure:${failure?.failureReason?.name}")

    failure?.let {
      val error = when (it.failureReason) {
        FailureReason.SESSION_EXPIRED -> NFCNetworkError(FailureReason.SESSION_EXPIRED.name, "Session expired")
        FailureReason.BACKGROUND_TIMEOUT -> NFCNetworkError(FailureReason.BACKGROUND_TIMEOUT.name, "Background timeout")
        FailureReason.AUTHORISATION_ERROR -> NFCNetworkError(FailureReason.AUTHORISATION_ERROR.name, "Authorisation error")
        FailureReason.SERVER_SESSION_ERROR -> NFCNetworkError(FailureReason.SERVER_SESSION_ERROR.name, "Server session error")
        FailureReason.SSL_ERROR -> NFCNetworkError(FailureReason.SSL_ERROR.name, "SSL error")
        FailureReason.NFC_ACCESS_CONTROL_ERROR -> NFCInternalError(FailureReason.NFC_ACCESS_CONTROL_ERROR.name, "Access control error")
        FailureReason.CONNECTION_ERROR -> NFCNetworkError(FailureReason.CONNECTION_ERROR.name, "Connection error")
        FailureReason.NFC_ERROR -> NFCInternalError(FailureReason.NFC_ERROR.name, "NFC error")
        FailureReason.USER_CANCELLED -> NFCCancelledException(FailureReason.USER_CANCELLED.name, "User cancelled error")
        FailureReason.CAMERA_PERMISSION_DENIED -> NFCInternalError(FailureReason.CAMERA_PERMISSION_DENIED.name, "Camera permission denied")
        FailureReason.NO_CHIP -> NFCInternalError(FailureReason.NO_CHIP.name, "No chip error")
        FailureReason.UNSUPPORTED_DOCUMENT -> NFCInternalError(FailureReason.UNSUPPORTED_DOCUMENT.name, "Unsupported document error")
        FailureReason.WRONG_DOCUMENT_TYPE -> NFCInternalError(FailureReason.WRONG_DOCUMENT_TYPE.name, "Wront document type error")
        FailureReason.TOO_MANY_REQUESTS -> NFCNetworkError(FailureReason.TOO_MANY_REQUESTS.name, "Too many requests error")
      }

      skipNfc(listener, error)
    } ?: run {
      skipNfc(listener, NFCInternalError(message = "Unknown error. No failure reason provided."))
    }
  }

  /**
   * Returns false both when the device has no adapter and when NFC is switched off.
   */
  private fun hasNfc(): Boolean {
    val manager = activity.getSystemService(Context.NFC_SERVICE) as NfcManager
    val adapter = manager.defaultAdapter
    return adapter != null && adapter.isEnabled
  }

  /**
   * Probes for a reading-library class by name, so a build without that library is detected before
   * the reading screen is launched.
   */
  private fun hasDependency(): Boolean {
    return try {
      Class.forName("com.pelmelin.core.activities.BaseActivity")
      MJCS.logD(TAG, "hasDependency -> True")
      true
    } catch (_: ClassNotFoundException) {
      MJCS.logD(TAG, "hasDependency -> False")
      false
    }
  }

  /**
   * Tells the enterprise service the NFC step is skipped, passing the error message or an empty
   * string. It then calls listener.onFailure whether that request succeeds or fails. A null error
   * becomes a generic internal error, so the listener always receives one.
   */
  private fun skipNfc(listener: NfcListener, error: NFCError? = null) {
    MJCS.logD(
      TAG, "skipNfcCalled -> Called -> errorCode:${error?.errorCode} message:${error?.message}"
    )
    enterpriseService.skipNfc(error?.message ?: "", journeyId, object : EnterpriseServiceListener<Void> {
      override fun onSuccess(response: Void?) {
        MJCS.logD(TAG, "skipNfcCalled -> Success")
        listener.onFailure(error ?: NFCInternalError(message = "Unknown error"), nextRequiredAction)
      }

      override fun onError(code: Int, message: String) {
        MJCS.logD(TAG, "skipNfcCalled -> Error -> Code: $code -> Message: $message")
        listener.onFailure(error ?: NFCInternalError(message = "Unknown error"), nextRequiredAction)
      }
    })
  }

  /**
   * Returns an NFCOnlyFlow when document number, birth date and expiry date are all non-empty,
   * otherwise an NFCInternalError.
   */
  private fun handleResponse(responseUpload: ResponseUpload, enableScreenshots: Boolean): Any {
    //Get NFC Access Data
    val documentNumber = responseUpload.entryData?.get(KEY_IEOS_NFC_DOCUMENT_NUMBER)
    // Dates are cut to the YYMMDD form set below. For example, "1985-07-23" loses its first two
    // characters to give "85-07-23", then its dashes to give "850723", which relies on a
    // four-digit year coming first.
    val dob = responseUpload.entryData?.get(KEY_IEOS_NFC_DOB)?.drop(2)?.replace("-", "")
    val expiryDate = responseUpload.entryData?.get(KEY_IEOS_NFC_DOE)?.drop(2)?.replace("-", "")
    MJCS.logD(
      TAG,
      "handleResponse -> documentNumber present: ${!documentNumber.isNullOrEmpty()} -> DOB present: ${!dob.isNullOrEmpty()} -> expiryDate present: ${!expiryDate.isNullOrEmpty()}"
    )

    return if (!documentNumber.isNullOrEmpty() && !dob.isNullOrEmpty() && !expiryDate.isNullOrEmpty()) {
      //Read the document type here to pass into the ReadID Flow
      val jcsKeyValue = responseUpload.entryData?.get(KEY_IEOS_NFC_DOCUMENT_TYPE)
      // A missing or unrecognised document type falls back to passport.
      val documentType: DocumentType =
        when (jcsKeyValue) {
          KEY_IEOS_NFC_PASSPORT -> DocumentType.PASSPORT
          KEY_IEOS_NFC_ID_CARD -> DocumentType.IDENTITY_CARD_TD1
          else -> DocumentType.PASSPORT
        }

      val nfcAccessKey = ICAONFCAccessKey(documentNumber, dob, expiryDate, documentType)
      NFCOnlyFlow(nfcAccessKey, null).apply {
        // The endpoint is appended without a separator, so the base URL must already end with a
        // slash.
        baseURL = "${enterpriseService.baseUrl}$NFC_ENDPOINT"
        // Joins the journey ID and the current credential token with a colon.
        accessKey = "$journeyId:${enterpriseService.credentials?.token}"
        dateFormat = DateFormat.YYMMDD
        // Hides the library's data, verification, security and face views on its result screen,
        // leaving result handling to the listener.
        nfcResultScreenConfiguration.setNFCResultDataMode(NFCResultDataMode.NONE)
        nfcResultScreenConfiguration.setShouldShowVerificationResult(false)
        nfcResultScreenConfiguration.setShouldShowSecurityResult(false)
        nfcResultScreenConfiguration.setShouldShowFaceImage(false)

        shouldUsePinning = false
        shouldAllowScreenshots = enableScreenshots
      }
    } else {
      NFCInternalError(message = "Access data is null or empty")
    }
  }

  /**
   * Each result path in this class ends in one of these two calls, and both carry the next
   * required action from the upload response.
   */
  interface NfcListener {
    fun onSuccess(action: Action)
    fun onFailure(error: NFCError, action: Action)
  }
}

private val TAG = "NFCScanning"

private const val NFC_ENDPOINT = "idscanenterprisesvc/odata/v1/ODataServlet/"

//Entry data keys
private const val KEY_IEOS_NFC_DOCUMENT_NUMBER = "ExtractedFields.DocumentNumber"
private const val KEY_IEOS_NFC_DOB = "ExtractedFields.BirthDate"
private const val KEY_IEOS_NFC_DOE = "ExtractedFields.ExpiryDate"
private const val KEY_IEOS_NFC_DOCUMENT_TYPE = "ExtractedFields.DocumentType"
private const val KEY_IEOS_NFC_PASSPORT = "Passport"
private const val KEY_IEOS_NFC_ID_CARD = "National Identification Card"

/**
 * Must differ from other request codes the host activity handles, because handleReadIDUIResult
 * only treats a matching code as a possible success.
 */
private const val READID_REQUEST_CODE = 123
