/*
 * Turns a callback-driven document read into a Flow of NfcState values. readFlow starts the read
 * through the injected function inside a callbackFlow and puts the returned Cancellable in a
 * shared ref. The callback adapter and the close handler both use that ref to cancel the read.
 * ProgressCallbackAdapter logs every callback and turns some of them into states, sending each
 * through trySendOrClose. onDocumentFinished closes the producer, which ends the flow and runs the
 * awaitClose handler.
 */
package com.pelmelin.nfc.usecases

import android.app.Activity
import android.nfc.Tag
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.nfc.R
import com.pelmelin.nfc.model.NfcState
import java.security.spec.KeySpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VerificationStatus
import nl.galtatia.mrtd.util.Cancellable
import nl.galtatia.nfcjmrtd.MRTDManager
import nl.galtatia.nfcjmrtd.MRTDProgressCallback
import nl.galtatia.nfcjmrtd.MRTDReadRequest

/**
 * The read function can be replaced through the constructor. By default it delegates to
 * MRTDManager.readDocument.
 */
internal class ReadNfcDocumentUseCase(
  private val readDocument: (
    activity: Activity,
    request: MRTDReadRequest,
    callback: MRTDProgressCallback,
  ) -> Cancellable = DefaultReadDocumentFunction,
) {

  private object DefaultReadDocumentFunction :
    (Activity, MRTDReadRequest, MRTDProgressCallback) -> Cancellable {

    override fun invoke(
      activity: Activity,
      readRequest: MRTDReadRequest,
      callback: MRTDProgressCallback,
    ): Cancellable {
      return MRTDManager.readDocument(activity, readRequest, callback)
    }
  }

  /**
   * The flow is cold, so each collection starts a new read. Because the buffer is UNLIMITED,
   * trySend never fails for lack of capacity, only once the channel is closed or cancelled.
   */
  fun readFlow(activity: Activity, readRequest: MRTDReadRequest): Flow<NfcState> = callbackFlow {
    val currentRead: Cancellable?

    // Holds the running read so that the callbacks and the close handler can cancel it.
    val currentReadRef = Ref.ObjectRef<Cancellable?>()

    // The ref is set only after readDocument returns. A callback that runs before then finds it
    // null, and a failed send in that window has no read to cancel.
    currentRead = readDocument(activity, readRequest, ProgressCallbackAdapter(this, currentReadRef))
    currentReadRef.element = currentRead

    // Suspends until the channel is closed or the collector cancels, then cancels the read if the
    // ref still holds one.
    awaitClose { currentReadRef.element?.cancel() }
  }.buffer(Channel.UNLIMITED)

  private class ProgressCallbackAdapter(
    private val producerScope: ProducerScope<NfcState>,
    private val ref: Ref.ObjectRef<Cancellable?>,
  ) : MRTDProgressCallback {
    override fun onAccessControlFinished(
      event: ReadIDSession,
      accessKey: KeySpec,
      accessControlStatus: AccessControlStatus,
      readerStatus: ReaderStatus,
    ) {
      LogUtils.i(TAG, "onAccessControlFinished: $accessControlStatus")
    }

    override fun onAccessControlStart(event: ReadIDSession, keySpec: KeySpec) {
      LogUtils.i(TAG, "onAccessControlStart")
    }

    override fun onDGFinished(
      event: ReadIDSession,
      dgNumber: Int,
      dgBytes: ByteArray?,
      readerStatus: ReaderStatus,
    ) {
      LogUtils.i(TAG, "onDGFinished $dgNumber: $readerStatus")
    }

    override fun onDGProgress(
      event: ReadIDSession,
      dgNumber: Int,
      dgProgress: Int,
      dgTotal: Int,
      bytesProgress: Int,
      bytesTotal: Int,
    ) {
      LogUtils.i(TAG, "onDGProgress $dgNumber")
      LogUtils.i(TAG, "Total bytes: $bytesProgress/$bytesTotal")

      // Only data groups 1, 2 and 6 produce a progress state. For example, progress on data group
      // 3 maps to null, so it is only logged.
      val textResId = when (dgNumber) {
        1 -> R.string.readid_reading_personal_data
        2 -> R.string.readid_reading_photo
        6 -> R.string.readid_reading_photo
        else -> null
      }

      textResId?.let {
        NfcState.Progress(
          progress = bytesProgress,
          totalLength = bytesTotal,
          progressText = it,
        ).emit()
      }
    }

    override fun onDGStart(event: ReadIDSession, dgNumber: Int) {
      LogUtils.i(TAG, "onDGStart $dgNumber")
    }

    override fun onDocumentFinished(
      event: ReadIDSession,
      comBytes: ByteArray?,
      dataGroups: Map<Int, ByteArray?>?,
      readerStatus: ReaderStatus,
    ) {
      LogUtils.i(TAG, "onDocumentFinished: $readerStatus")

      // Emits Failed with success true when the status is READING or FAILED_CAN_CONTINUE, and
      // false for any other status. The reason is taken from the status.
      NfcState.Failed(
        success = readerStatus == ReaderStatus.READING ||
          readerStatus == ReaderStatus.FAILED_CAN_CONTINUE,
        reason = readerStatus.reason,
      ).emit()

      // Closing lets the collector receive the states already buffered and then complete. It also
      // triggers awaitClose, which cancels the read through the ref.
      producerScope.close()
    }

    override fun onDocumentStart(event: ReadIDSession, documentType: DocumentType) {
      LogUtils.i(TAG, "onDocumentStart: $documentType")
    }

    override fun onLDSFinished(
      event: ReadIDSession,
      sodBytes: ByteArray?,
      dataGroups: Map<Int, ByteArray?>?,
      readerStatus: ReaderStatus,
    ) {
      LogUtils.i(TAG, "onLDSFinished: $readerStatus")
      // Reports the LDS stage as complete, 1 of 1.
      NfcState.Progress(
        progress = 1,
        totalLength = 1,
        progressText = R.string.readid_reading_personal_data,
      ).emit()
    }

    override fun onLDSStart(
      event: ReadIDSession,
      dgLengths: Map<Int, Int>,
      comLength: Int,
      comBytes: ByteArray?,
      comFile: Any?,
      sodBytes: ByteArray?,
      sodFile: Any?,
      accessControlStatus: AccessControlStatus,
      verificationStatus: VerificationStatus,
    ) {
      LogUtils.i(TAG, "onLDSStart")
      // Starts the LDS stage at 0, with comLength as the total.
      NfcState.Progress(
        progress = 0,
        totalLength = comLength,
        progressText = R.string.readid_reading_personal_data,
      ).emit()
    }

    override fun onTagFound(event: ReadIDSession, tag: Tag) {
      LogUtils.i(TAG, "onTagFound: $tag")
      NfcState.Idle.emit()
    }

    override fun onVerificationFinished(event: ReadIDSession, readerStatus: ReaderStatus) {
      LogUtils.i(TAG, "onVerificationFinished: $readerStatus")
      // success is true only for READING.
      NfcState.Completed(success = readerStatus == ReaderStatus.READING).emit()
    }

    override fun onVerificationStart(event: ReadIDSession) {
      LogUtils.i(TAG, "onVerificationStart")
      NfcState.Finished.emit()
    }

    // Every emitted state shares the same ref, so a failed send can stop the running read.
    private fun NfcState.emit() {
      producerScope.trySendOrClose(this, ref)
    }

    private companion object {
      private const val TAG = "ReadNFCDocumentUseCase"
    }
  }
}

private fun <T> ProducerScope<T>.trySendOrClose(element: T, cancellableNfcReadRef: Ref.ObjectRef<Cancellable?>) {
  // On failure, the read is cancelled and the ref cleared before close(). Clearing the ref means
  // the awaitClose handler finds null and does not cancel the read a second time.
  trySend(element).onFailure {
    cancellableNfcReadRef.element?.cancel()
    cancellableNfcReadRef.element = null
    close()
  }
}
