// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. A still as the camera device hands it over (JPEG bytes), decoded on request.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

class Photo(val encodedImage: ByteArray, val rotationDegrees: Int)

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

/** Holds a value that arrives later; callbacks run on the main thread. A null value means it failed. */
class PendingResult<T> internal constructor() {
    private var done = false
    private var value: T? = null
    private var callback: ((T?) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    internal fun complete(result: T?) {
        val listener = synchronized(this) {
            done = true
            value = result
            callback
        }
        listener?.let { main.post { it(result) } }
    }

    fun whenAvailable(callback: (T?) -> Unit) {
        val ready = synchronized(this) {
            this.callback = callback
            done
        }
        if (ready) main.post { callback(value) }
    }
}

class PhotoResult internal constructor(private val photo: PendingResult<Photo>) {

    /** Decodes the JPEG; an undecodable picture gives null. */
    fun toBitmap(): PendingResult<BitmapPhoto> {
        val result = PendingResult<BitmapPhoto>()
        photo.whenAvailable { taken ->
            val bitmap = taken?.let { BitmapFactory.decodeByteArray(it.encodedImage, 0, it.encodedImage.size) }
            result.complete(bitmap?.let { BitmapPhoto(it, taken.rotationDegrees) })
        }
        return result
    }

    companion object {
        internal fun pending() = PendingResult<Photo>()
    }
}
