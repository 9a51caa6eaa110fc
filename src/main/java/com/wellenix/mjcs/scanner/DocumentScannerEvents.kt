package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.performer.SmartCaptureImage
import java.util.WeakHashMap

/**
 * The host's view of the stand-alone scanner (DocumentScannerActivity): it hears of the one image
 * taken, or of why none was.
 */
interface DocumentScannerEventListener {
    fun onDocumentCaptured(image: SmartCaptureImage)
    fun onSelfieCaptured(bitmap: Bitmap)
    fun onDocumentScannerError(error: ScannerError)
}

/** Listeners per running service; one dropped with its last registration takes its listener with it. */
private val scannerListeners = WeakHashMap<MjcsEventService, DocumentScannerEventListener>()

/** The host sets (or with null clears) who hears of the scanner's results. */
fun MjcsEventService.setDocumentScannerEventListener(listener: DocumentScannerEventListener?) {
    synchronized(scannerListeners) {
        if (listener == null) scannerListeners.remove(this) else scannerListeners[this] = listener
    }
}

private fun MjcsEventService.scannerListener() = synchronized(scannerListeners) { scannerListeners[this] }

internal fun MjcsEventService.registerDocumentScannerEvent(image: SmartCaptureImage) {
    scannerListener()?.onDocumentCaptured(image)
}

internal fun MjcsEventService.registerSelfieEvent(bitmap: Bitmap) {
    scannerListener()?.onSelfieCaptured(bitmap)
}

internal fun MjcsEventService.registerDocumentScannerError(error: ScannerError) {
    scannerListener()?.onDocumentScannerError(error)
}
