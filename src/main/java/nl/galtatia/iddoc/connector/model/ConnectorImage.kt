/*
 * Represents a generic image whose data is loaded from a server URL only when asked for. getImage
 * hands out a completable only for Bitmap. Its andThen requests dataSource with JPEG 2000 or JPEG
 * accept types and delivers the decoded bitmap to the success handler. Calling cancel before the
 * response arrives means neither handler is called, but the HTTP request itself still runs.
 */
package nl.galtatia.iddoc.connector.model

import android.graphics.Bitmap
import java.io.IOException
import java.net.URL
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.response.BitmapHttpResponse
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.util.Completable
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler

class ConnectorImage(private val connectorConfiguration: ConnectorConfiguration, inWidth: Int, inHeight: Int, inMimeType: String?, private val dataSource: URL) : Image(inWidth, inHeight, inMimeType) {


    private inner class ImageCompletable<T>(
            private val clazz: Class<T>) : Completable<T> {

        private var cancelled: Boolean = false

        @Throws(Exception::class)
        private fun onResponse(successHandler: SuccessHandler<T>, errorHandler: ErrorHandler, response: HttpResponse) {
            // After cancel, neither the success handler nor the error handler is called.
            // A non-bitmap response is sent to the error handler.
            if (!cancelled) {
                if (response is BitmapHttpResponse) {
                    // Always true, because ImageCompletable is only created for Bitmap, so the
                    // cast to T holds.
                    if (clazz == Bitmap::class.java) {
                        successHandler.onSuccess(response.bitmap as T)
                    }
                } else {
                    errorHandler.onError(IOException("Response is not an image"))
                }
            }
        }

        override fun andThen(successHandler: SuccessHandler<T>, errorHandler: ErrorHandler) {
            try {
                // The null argument means no request body is sent; only the URL and the accepted
                // image types are passed.
                val request = HttpRequest(dataSource, connectorConfiguration, null, arrayOf("image/jp2", "image/jpeg2000", "image/jpeg"))
                request.execute().andThen(SuccessHandler({ response -> this@ImageCompletable.onResponse(successHandler, errorHandler, response) }), errorHandler)
            } catch (e: IOException) {
                // Setup failures are reported to the error handler in the same call, before
                // andThen returns.
                errorHandler.onError(e)
            }

        }

        override fun cancel() {
            cancelled = true
        }
    }

    override fun <T : Any> getImage(clazz: Class<T>): Completable<T>? {
        // Any class other than Bitmap gets null, and no network call is made.
        return if (clazz == Bitmap::class.java) ImageCompletable(clazz) else null
    }

}
