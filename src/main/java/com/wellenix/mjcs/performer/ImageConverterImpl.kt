/*
 * Wraps an NV21 frame in a YuvImage and compresses the full width-by-height area to JPEG at
 * quality 100, returning the encoded bytes collected in memory.
 */
package com.wellenix.mjcs.performer

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream

class ImageConverterImpl : ImageConverter {

    override fun yuvToJpeg(image: ByteArray, width: Int, height: Int): ByteArray {
        val yuvImage = YuvImage(image, ImageFormat.NV21, width, height, null)
        val stream = ByteArrayOutputStream()
        yuvImage.compressToJpeg(
            Rect(0, 0, width, height),
            100,
            stream
        )
        val jpgImage = stream.toByteArray()
        stream.close()
        return jpgImage
    }
}
