/*
 * Converts an NV21 camera frame to an ARGB bitmap pixel by pixel, in integer arithmetic, then
 * applies the requested clockwise turn with a matrix.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import android.graphics.Matrix

internal object ImageUtil {

    /**
     * Decodes an NV21 frame (full-size luma plane, then interleaved V/U at half resolution) into an
     * ARGB bitmap and turns it clockwise by [rotation] degrees.
     */
    fun nv21ByteArrayToBitmap(frame: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
        val pixels = IntArray(width * height)
        val chroma = width * height
        for (y in 0 until height) {
            // Each chroma row serves two pixel rows, so row y reads chroma row y/2 after the
            // width*height luma bytes.
            val uvRow = chroma + (y shr 1) * width
            for (x in 0 until width) {
                val luma = (frame[y * width + x].toInt() and 0xff) - 16
                // Clearing the low bit makes pixels 2k and 2k+1 share one V/U pair; e.g. x 5 reads
                // bytes uvRow+4 and uvRow+5.
                val uv = uvRow + (x and 1.inv())
                val v = (frame[uv].toInt() and 0xff) - 128
                val u = (frame[uv + 1].toInt() and 0xff) - 128
                // Products are shifted right by 10 (divided by 1024) and clamped; luma byte 16
                // with both chroma bytes at 128 gives black, and luma 235 gives 254 in each
                // channel.
                val c = 1192 * maxOf(luma, 0)
                val r = ((c + 1634 * v) shr 10).coerceIn(0, 255)
                val g = ((c - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
                val b = ((c + 2066 * u) shr 10).coerceIn(0, 255)
                pixels[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (rotation % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }
}
