/*
 * Resumes a suspended image load with the bitmap that a successful image request delivers, passing
 * a null bitmap through unchanged.
 */
package com.pelmelin.nfc.usecases

import android.graphics.Bitmap
import nl.galtatia.mrtd.util.SuccessHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BitmapSuccessHandler(private val continuation: Continuation<Bitmap?>) : SuccessHandler<Bitmap> {

    override fun onSuccess(image: Bitmap?) {
        deliver(image)
    }

    private fun deliver(image: Bitmap?) {
        continuation.resume(image)
    }
}
