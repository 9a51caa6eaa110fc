/*
 * Turns raw image bytes into Android Bitmaps by trying several decoders on the same stream until
 * one succeeds. decode2 drives the search; the helpers wrap BitmapFactory, JJ2000 for JPEG 2000
 * and JNBIS for WSQ, and convert each library's pixels to ARGB_8888. Failures are logged and
 * turned into null so that the next decoder runs.
 */
package nl.galtatia.nfcjmrtd.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException
import java.io.InputStream
import org.jmrtd.jj2000.JJ2000Decoder
import org.jnbis.WSQDecoder

object ImageUtils {
    /**
     * Decodes an image from the supplied data
     *
     * @param inputStream - the raw image data
     * @param mimeType - the MIME type of the data
     * @return the Bitmap or null if this could not be decoded.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun decode2(inputStream: InputStream, mimeType: String): Bitmap? {
        // The stream is marked once and reset before every attempt, so each decoder starts at the
        // beginning; this depends on the stream supporting mark and reset.
        inputStream.mark(0)
        // The MIME-based choice comes first, then BitmapFactory, JPEG 2000 and WSQ; for
        // "image/x-wsq", WSQ is tried first and, if that fails, again last.
        val listBitmapDecoders: MutableList<(InputStream) -> Bitmap?> = ArrayList()
        listBitmapDecoders.add {
            selectDecoder(it, mimeType)
        }
        listBitmapDecoders.add {
            getJpgBitmap(it)
        }
        listBitmapDecoders.add {
            getJpg2000Bitmap(it)
        }
        listBitmapDecoders.add {
            getWsqBitmap(it)
        }
        for (decoder in listBitmapDecoders) {
            inputStream.reset()
            val bitmap: Bitmap? = decoder(inputStream)
            if (bitmap != null) {
                return bitmap
            }
        }
        return null
    }

    /**
     * Matching ignores case; any type other than the two JPEG 2000 names and WSQ, unknown ones
     * included, goes to BitmapFactory.
     */
    private fun selectDecoder(inputStream: InputStream, mimeTypeCandidate: String): Bitmap? {
        if (mimeTypeCandidate.equals("image/jp2", ignoreCase = true)) {
            return getJpg2000Bitmap(inputStream)
        } else if (mimeTypeCandidate.equals("image/jpeg2000", ignoreCase = true)) {
            return getJpg2000Bitmap(inputStream)
        } else if (mimeTypeCandidate.equals("image/x-wsq", ignoreCase = true)) {
            return getWsqBitmap(inputStream)
        } else {
            return getJpgBitmap(inputStream)
        }
    }

    private fun getJpg2000Bitmap(inputStream: InputStream): Bitmap? {
        var bitmap: Bitmap?
        try {
            bitmap = toBitmapFromJ2k(JJ2000Decoder.decode(inputStream))
        } catch (e: Exception) {
            Log.e("ImageUtils", "Caught during J2K decode", e)
            bitmap = null
        }

        return bitmap
    }

    private fun toBitmapFromJ2k(bitmap: org.jmrtd.jj2000.Bitmap): Bitmap {
        // JJ2000 pixels pass straight through as ARGB ints, with the row stride equal to the
        // width.
        return Bitmap.createBitmap(
            bitmap.pixels,
            0,
            bitmap.width,
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
    }

    private fun toBitmapFromWsq(bitmap: org.jnbis.Bitmap): Bitmap {
        val pixels = bitmap.pixels
        val temp = IntArray(pixels.size)
        for (i in pixels.indices) {
            // Each WSQ grey byte is read as unsigned and copied into red, green and blue with full
            // alpha, so byte 0x80 becomes 0xFF808080.
            val value = pixels[i].toInt() and 0xff
            temp[i] = (0xff shl 24) or (value shl 16) or (value shl 8) or value
        }
        return Bitmap.createBitmap(
            temp,
            0,
            bitmap.width,
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
    }

    private fun getJpgBitmap(inputStream: InputStream): Bitmap? {
        // BitmapFactory returns null rather than throwing when it cannot decode the data.
        return BitmapFactory.decodeStream(inputStream)
    }

    private fun getWsqBitmap(inputStream: InputStream): Bitmap? {
        var bitmap: Bitmap?
        try {
            val metadata = WSQDecoder.decode(inputStream)
            bitmap = toBitmapFromWsq(metadata)
        } catch (e: Exception) {
            Log.e("ImageUtils", "Caught during WSQ decode", e)
            bitmap = null
        }

        return bitmap
    }
}
