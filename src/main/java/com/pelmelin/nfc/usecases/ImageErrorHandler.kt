/*
 * Logs which image type's request failed, then resumes the suspended load with that error, so it
 * is thrown where the load was awaited.
 */
package com.pelmelin.nfc.usecases

import android.graphics.Bitmap
import com.pelmelin.core.utils.LogUtils
import nl.galtatia.mrtd.util.ErrorHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ImageErrorHandler(
    private val imageType: DocumentImageLoader.ImageType2,
    private val continuation: Continuation<Bitmap?>
) : ErrorHandler {

    override fun onError(e: Throwable) {
        LogUtils.w("nfc_read", "Requesting $imageType image failed.", e)
        continuation.resumeWithException(e)
    }
}
