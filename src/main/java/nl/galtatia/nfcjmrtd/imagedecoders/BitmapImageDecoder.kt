/*
 * Adapts ImageUtils decoding to the ImageDecoder interface for Android Bitmaps. decodeImage
 * decodes at once, on the calling thread, and wraps the outcome in a Completable that passes it to
 * the success or error handler when andThen is called.
 */
package nl.galtatia.nfcjmrtd.imagedecoders

import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.model.ImageDecoder
import nl.galtatia.mrtd.util.Completable
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler
import nl.galtatia.nfcjmrtd.utils.ImageUtils

class BitmapImageDecoder : ImageDecoder<Bitmap> {

    override fun decodeImage(image: Image): Completable<Bitmap> {
        return BitmapCompletable(image)
    }

    override fun getReturnType(): Class<Bitmap> {
        return Bitmap::class.java
    }

    private inner class BitmapCompletable internal constructor(image: Image) :
        Completable<Bitmap> {
        private var cancelled = false
        private val bitmap: Bitmap?
        private var error: Exception? = null

        /**
         * Only an IOException is recorded as an error; if every decoder fails without throwing,
         * bitmap stays null and andThen passes null to the success handler.
         */
        init {
            var bitmap: Bitmap?
            try {
                bitmap = ImageUtils.decode2(image.imageData, image.mimeType)
            } catch (e: IOException) {
                Log.e("BitmapImageDecoder", "Exception decoding image", e)
                bitmap = null
                error = e
            }

            this.bitmap = bitmap
        }

        override fun andThen(successHandler: SuccessHandler<Bitmap>, errorHandler: ErrorHandler) {
            if (cancelled) {
                return
            }
            if (error != null) {
                errorHandler.onError(error!!)
            } else {
                successHandler.onSuccess(bitmap)
            }
        }

        /**
         * Decoding has already finished by now, so cancelling only makes later andThen calls
         * deliver nothing.
         */
        override fun cancel() {
            cancelled = true
        }
    }

}
