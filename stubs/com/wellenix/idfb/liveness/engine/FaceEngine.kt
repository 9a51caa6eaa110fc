// Stand-in for the liveness SDK's face engine (native code that runs the models of liveness-res.zip),
// which no served package offers. A plain measure of one face on the luma plane of a camera frame: the
// face is the bright region that Otsu's threshold separates from the background, its features (eyes,
// mouth) are the dark pixels it encloses. Head turn and tilt come from where the features sit in the
// face, the expression from the bend of the mouth. It needs no models: the directory is only kept.
package com.wellenix.idfb.liveness.engine

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min

/**
 * One face as the engine sees it, in the upright frame. [x], [y]: its centre (0-1 of the frame),
 * [size]: its width (0-1 of the frame). [yaw]: degrees the face is turned, positive when the
 * features lie to the right of its centre in the picture. [pitch]: degrees, positive when the
 * features lie high in the face (compare it with the same face held straight). [smile]: the bend of
 * the mouth, positive when its corners are higher than its middle, negative when lower.
 */
class Face(val x: Float, val y: Float, val size: Float, val yaw: Float, val pitch: Float, val smile: Float)

class FaceEngine(val modelsDirectory: File) {

    /** Measures the face on an NV21 frame turned by [rotation] degrees (clockwise) to be upright; null when none is found. */
    fun detect(nv21: ByteArray, width: Int, height: Int, rotation: Int): Face? {
        val turned = rotation % 180 != 0
        val step = max(1, min(width, height) / SAMPLES)
        val w = (if (turned) height else width) / step
        val h = (if (turned) width else height) / step
        if (w < 8 || h < 8 || nv21.size < width * height) return null
        val luma = IntArray(w * h)
        for (v in 0 until h) for (u in 0 until w) {
            val (x, y) = when ((rotation % 360 + 360) % 360) {
                90 -> v * step to height - 1 - u * step
                180 -> width - 1 - u * step to height - 1 - v * step
                270 -> width - 1 - v * step to u * step
                else -> u * step to v * step
            }
            luma[v * w + u] = nv21[y * width + x].toInt() and 0xff
        }
        val threshold = otsu(luma)
        val bright = BooleanArray(luma.size) { luma[it] > threshold }
        val brightCount = bright.count { it }
        if (brightCount < luma.size / 50 || brightCount > luma.size * 9 / 10) return null

        // The face's box: the rows and columns that hold a fair share of its bright pixels.
        val rows = IntArray(h) { v -> (0 until w).count { bright[v * w + it] } }
        val cols = IntArray(w) { u -> (0 until h).count { bright[it * w + u] } }
        val y0 = rows.indexOfFirst { it * 10 >= rows.max() }
        val y1 = rows.indexOfLast { it * 10 >= rows.max() }
        val x0 = cols.indexOfFirst { it * 10 >= cols.max() }
        val x1 = cols.indexOfLast { it * 10 >= cols.max() }
        val cx = (x0 + x1) / 2f
        val cy = (y0 + y1) / 2f
        val halfW = max(1f, (x1 - x0) / 2f)
        val halfH = max(1f, (y1 - y0) / 2f)

        // Features: dark pixels between the outermost bright pixels of their row.
        val features = mutableListOf<Pair<Int, Int>>()
        for (v in y0..y1) {
            val left = (x0..x1).firstOrNull { bright[v * w + it] } ?: continue
            val right = (x1 downTo x0).first { bright[v * w + it] }
            for (u in left..right) if (!bright[v * w + u]) features.add(u to v)
        }
        if (features.size < MIN_FEATURE_PIXELS) return null
        val fx = features.sumOf { it.first }.toFloat() / features.size
        val fy = features.sumOf { it.second }.toFloat() / features.size

        // The mouth: the features below their centre; its bend compares its middle third with its ends.
        val mouth = features.filter { it.second > fy + halfH * 0.1f }
        var smile = 0f
        if (mouth.size >= MIN_FEATURE_PIXELS / 2) {
            val left = mouth.minOf { it.first }
            val right = mouth.maxOf { it.first }
            val third = (right - left + 1) / 3f
            val ends = mouth.filter { it.first < left + third || it.first > right - third }
            val middle = mouth.filter { it.first >= left + third && it.first <= right - third }
            if (ends.isNotEmpty() && middle.isNotEmpty()) {
                smile = (middle.map { it.second }.average() - ends.map { it.second }.average()).toFloat() /
                    (right - left + 1)
            }
        }
        return Face(
            x = cx / w, y = cy / h, size = (x1 - x0 + 1f) / w,
            yaw = degrees((fx - cx) / halfW),
            pitch = degrees((cy - fy) / halfH),
            smile = smile
        )
    }

    /** The engine's seal over a session's outcome, sent with it as its checksum. */
    fun seal(outcome: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(outcome.toByteArray()))

    private fun degrees(sine: Float): Float = Math.toDegrees(asin(sine.coerceIn(-1f, 1f).toDouble())).toFloat()

    /** Otsu's threshold: the grey level that best splits the histogram into two classes. */
    private fun otsu(luma: IntArray): Int {
        val histogram = IntArray(256)
        luma.forEach { histogram[it]++ }
        val total = luma.size.toDouble()
        val sum = (0..255).sumOf { it.toDouble() * histogram[it] }
        var sumBelow = 0.0
        var countBelow = 0.0
        var best = 0.0
        var threshold = 127
        for (t in 0..255) {
            countBelow += histogram[t]
            if (countBelow == 0.0) continue
            val countAbove = total - countBelow
            if (countAbove == 0.0) break
            sumBelow += t.toDouble() * histogram[t]
            val meanBelow = sumBelow / countBelow
            val meanAbove = (sum - sumBelow) / countAbove
            val between = countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove)
            if (between > best) {
                best = between
                threshold = t
            }
        }
        return threshold
    }

    private companion object {
        /** Samples along the frame's short side. */
        const val SAMPLES = 160
        const val MIN_FEATURE_PIXELS = 12
    }
}
