/*
 * Represents a face image whose pixels stay on the server until someone asks for them. getImage
 * returns a completable only for Bitmap. Its andThen sends an HTTP request to dataSource that
 * accepts JPEG 2000 or JPEG, and passes the returned bitmap to the success handler. cancel only
 * sets a flag that is checked when the response arrives, so it silences the handlers but does not
 * stop the request.
 */
package nl.galtatia.iddoc.connector.model

import android.graphics.Bitmap
import java.net.URL
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.response.BitmapHttpResponse
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.mrtd.model.FaceImage
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.util.Completable
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler
import java.io.IOException

class ConnectorFaceImage(private val connectorConfiguration: ConnectorConfiguration, inWidth: Int, inHeight: Int, mimeType: String?, inSpace: Image.ImageColorSpace?,
                         inSource: FaceImage.SourceType?, private val dataSource: URL) : FaceImage(inWidth, inHeight, mimeType, inSpace, inSource, null) {


    private inner class FaceImageCompletable<T>(
            private val clazz: Class<T>) : Completable<T> {

        private var cancelled: Boolean = false

        @Throws(Exception::class)
        private fun onResponse(successHandler: SuccessHandler<T>, errorHandler: ErrorHandler, response: HttpResponse) {
            // A response after cancel is dropped without calling either handler; one that is
            // not a bitmap is reported to the error handler.
            if (!cancelled) {
                if (response is BitmapHttpResponse) {
                    // getImage only creates this completable for Bitmap, so this check always
                    // passes and the unchecked cast matches T.
                    if (clazz == Bitmap::class.java) {
                        successHandler.onSuccess(response.bitmap as T)
                    }
                } else {
                    errorHandler.onError(IOException("Face image response is not a bitmap"))
                }
            }
        }

        override fun andThen(successHandler: SuccessHandler<T>, errorHandler: ErrorHandler) {
            try {
                val request = HttpRequest(dataSource, connectorConfiguration, null,
                        arrayOf("image/jp2", "image/jpeg2000", "image/jpeg"))
                // Transport failures reported by execute go straight to the caller's error
                // handler.
                request.execute().andThen(SuccessHandler({ response -> this@FaceImageCompletable.onResponse(successHandler, errorHandler, response) }), errorHandler)
            } catch (e: IOException) {
                errorHandler.onError(e)
            }

        }

        override fun cancel() {
            cancelled = true
        }
    }

    override fun <T : Any> getImage(clazz: Class<T>): Completable<T>? {
        // Any other class gets null, and no request is made.
        return if (clazz == Bitmap::class.java) FaceImageCompletable(clazz) else null

    }

}
