/*
 * Turns an HTTP body into an Android Bitmap by buffering all of its bytes and then trying several
 * decoders in turn on the same buffer until one returns a non-null image. The first try follows
 * the Content-Type header and picks JPEG 2000, WSQ or the platform decoder. The remaining tries
 * run the platform decoder, JPEG 2000 and WSQ whatever the header says. The JPEG 2000 and WSQ
 * decoders produce library bitmaps that are copied into ARGB_8888 pixels. Their exceptions are
 * logged and turned into null, so the next decoder still runs.
 */
package nl.galtatia.iddoc.connector.http.response

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.jmrtd.jj2000.JJ2000Decoder
import org.jnbis.WSQDecoder

class BitmapHttpResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {
    /**
     * Null when none of the decoders could read the body.
     */
    val bitmap: Bitmap?

    init {
        // Order matters: the header-driven guess runs first, and the first non-null result ends
        // the search.
        val decoders = listOf<(InputStream) -> Bitmap?>(
            { inputStream -> getBitmapBasedOnMimetype(inputStream) },
            { inputStream -> getJpgBitmap(inputStream) },
            { inputStream -> getJpg2000Bitmap(inputStream) },
            { inputStream -> getWsqBitmap(inputStream) },
        )
        // The whole body is read into memory so that every decoder can start again from byte zero.
        val imageDataStream = readAllBytes(content).inputStream()

        // Marks position zero. For this in-memory stream the read limit is ignored, so reset
        // always returns to the start.
        imageDataStream.mark(0)

        var assignedBitmap: Bitmap? = null
        for (decoder in decoders) {
            // Rewinds past whatever the previous decoder consumed.
            imageDataStream.reset()
            val result = decoder(imageDataStream)
            if (result != null) {
                assignedBitmap = result
                break
            }
        }
        bitmap = assignedBitmap
    }

    private fun readAllBytes(content: InputStream): ByteArray {
        ByteArrayOutputStream().use {
            content.copyTo(it)
            return it.toByteArray()
        }
    }


    /**
     * The Content-Type without parameters picks the decoder. Any type other than the three listed,
     * including a missing header, falls through to the platform decoder.
     */
    private fun getBitmapBasedOnMimetype(inputStream: InputStream): Bitmap? {
        val contentType = getContentType()
        return when {
            "image/jp2".equals(contentType, ignoreCase = true) -> {
                getJpg2000Bitmap(inputStream)
            }

            "image/jpeg2000".equals(contentType, ignoreCase = true) -> {
                getJpg2000Bitmap(inputStream)
            }

            "image/x-wsq".equals(contentType, ignoreCase = true) -> {
                getWsqBitmap(inputStream)
            }

            else -> {
                getJpgBitmap(inputStream)
            }
        }
    }


    /**
     * BitmapFactory returns null rather than throwing when it cannot decode the data.
     */
    private fun getJpgBitmap(inputStream: InputStream) =
        BitmapFactory.decodeStream(inputStream)

    private fun getWsqBitmap(inputStream: InputStream) =
        try {
            val bitmap = WSQDecoder.decode(inputStream)
            convertWsqBitmap(bitmap)
        } catch (ex: Exception) {
            Log.e(TAG, "Caught during WSQ decode", ex)
            null
        }


    private fun getJpg2000Bitmap(inputStream: InputStream) =
        try {
            val bitmap = JJ2000Decoder.decode(inputStream)
            convertJpeg2000Bitmap(bitmap)
        } catch (ex: Exception) {
            Log.e(TAG, "Caught during J2K decode", ex)
            null
        }


    /**
     * Offset 0 and a stride equal to the width expect the pixel array to hold width*height ints,
     * row by row.
     */
    private fun convertJpeg2000Bitmap(bitmap: org.jmrtd.jj2000.Bitmap): Bitmap =
        Bitmap.createBitmap(
            bitmap.pixels,
            0,
            bitmap.width,
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )

    private fun convertWsqBitmap(bitmap: org.jnbis.Bitmap): Bitmap {
        val cols = bitmap.width
        val rows = bitmap.height
        val grayPixels = bitmap.pixels
        val pixels = IntArray(grayPixels.size)
        for (i in grayPixels.indices) {
            val gray = grayPixels[i].toInt()
            // Masks the signed byte to 0..255 and copies it into red, green and blue with full
            // alpha. For example, byte -128 becomes 128, which gives 0xFF808080.
            val valUnsigned = gray and 0xFF
            pixels[i] = 0xFF000000.toInt() or (valUnsigned shl 16) or (valUnsigned shl 8) or valUnsigned
        }
        return Bitmap.createBitmap(
            pixels,
            0,
            cols,
            cols,
            rows,
            Bitmap.Config.ARGB_8888
        )
    }

    companion object {
        private const val TAG = "BitmapHttpResponse"
    }
}
