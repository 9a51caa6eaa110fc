package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import com.wellenix.mjcs.performer.SmartCaptureImage

/**
 * The host's view of the stand-alone scanner (DocumentScannerActivity): it hears of the one image
 * taken, or of why none was.
 */
interface DocumentScannerEventListener {
    fun onDocumentCaptured(image: SmartCaptureImage)
    fun onSelfieCaptured(bitmap: Bitmap)
    /**
     * Called instead of either capture when the scanner ends without an image.
     */
    fun onDocumentScannerError(error: ScannerError)
}
