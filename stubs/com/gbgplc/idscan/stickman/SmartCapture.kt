// Stand-in for the image-quality engine com.gbgplc.idscan.stickman (not served anywhere reachable): only
// the members this project calls. It measures the quality checks on the luma plane of an NV21 frame:
// - document present: the frame splits into two clearly separate brightness classes (Otsu), the brighter
//   one a filled, rectangle-like region of a plausible size;
// - FullDocumentInViewCheck: that region does not touch the frame's edge;
// - LowResolutionCheck: the region covers enough of the frame (the document is near enough);
// - BlurCheck: variance of the Laplacian inside the region;
// - GlareCheck: share of saturated pixels inside the region.
package com.gbgplc.idscan.stickman

import com.gbgplc.idscan.stickman.data.ImageQualityResult
import com.gbgplc.idscan.stickman.data.SmartCaptureInputError

object SmartCapture {
    const val GLARE = "GlareCheck"
    const val BLUR = "BlurCheck"
    const val LOW_RESOLUTION = "LowResolutionCheck"
    const val FULL_DOCUMENT_IN_VIEW = "FullDocumentInViewCheck"

    private const val MIN_SIDE = 240
    private const val MIN_SEPARATION = 0.5
    private const val MIN_FILL = 0.6
    private const val MIN_AREA = 0.1
    private const val MAX_AREA = 0.97
    private const val NEAR_AREA = 0.3
    private const val BORDER = 0.02
    private const val MIN_LAPLACIAN_VARIANCE = 100.0
    private const val SATURATED = 250
    private const val MAX_SATURATED_SHARE = 0.02

    @JvmStatic
    fun processImage(frame: ByteArray, width: Int, height: Int): ImageQualityResult {
        if (width <= 0 || height <= 0 || frame.size < width * height * 3 / 2) {
            throw SmartCaptureInputError("Frame of ${frame.size} bytes is no NV21 image of ${width}x$height")
        }
        if (minOf(width, height) < MIN_SIDE) {
            throw SmartCaptureInputError("Frame ${width}x$height is below $MIN_SIDE pixels")
        }
        val luma = IntArray(width * height) { frame[it].toInt() and 0xff }
        val threshold = otsu(luma)
        val region = documentRegion(luma, width, height, threshold)

        val failed = mutableListOf<String>()
        val passed = mutableListOf<String>()
        fun check(key: String, ok: Boolean) = if (ok) passed.add(key) else failed.add(key)

        val box = region ?: Box(0, 0, width - 1, height - 1)
        val borderX = (width * BORDER).toInt()
        val borderY = (height * BORDER).toInt()
        check(
            FULL_DOCUMENT_IN_VIEW, region != null && box.left > borderX && box.top > borderY &&
                box.right < width - 1 - borderX && box.bottom < height - 1 - borderY
        )
        check(LOW_RESOLUTION, region != null && box.area >= NEAR_AREA * width * height)
        check(BLUR, laplacianVariance(luma, width, box) >= MIN_LAPLACIAN_VARIANCE)
        check(GLARE, saturatedShare(luma, width, box) <= MAX_SATURATED_SHARE)
        return ImageQualityResult(failed, passed, region != null)
    }

    private class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val area: Int get() = (right - left + 1) * (bottom - top + 1)
    }

    /** Otsu's threshold; returns -1 when the classes are not separate enough to tell a document apart. */
    private fun otsu(luma: IntArray): Int {
        val histogram = IntArray(256)
        luma.forEach { histogram[it]++ }
        val total = luma.size.toDouble()
        var sum = 0.0
        for (i in 0..255) sum += i * histogram[i].toDouble()
        val mean = sum / total
        var variance = 0.0
        for (i in 0..255) variance += histogram[i] * (i - mean) * (i - mean)
        variance /= total
        if (variance < 1.0) return -1
        var weightBelow = 0.0
        var sumBelow = 0.0
        var best = 0.0
        var threshold = -1
        for (t in 0..254) {
            weightBelow += histogram[t]
            sumBelow += t * histogram[t].toDouble()
            val weightAbove = total - weightBelow
            if (weightBelow == 0.0 || weightAbove == 0.0) continue
            val meanBelow = sumBelow / weightBelow
            val meanAbove = (sum - sumBelow) / weightAbove
            val between = weightBelow / total * weightAbove / total * (meanAbove - meanBelow) * (meanAbove - meanBelow)
            if (between > best) {
                best = between
                threshold = t
            }
        }
        return if (best / variance >= MIN_SEPARATION) threshold else -1
    }

    /** The bright class's extent, when it is one filled rectangle-like region of a plausible size. */
    private fun documentRegion(luma: IntArray, width: Int, height: Int, threshold: Int): Box? {
        if (threshold < 0) return null
        val rows = IntArray(height)
        val columns = IntArray(width)
        var count = 0
        for (y in 0 until height) for (x in 0 until width) {
            if (luma[y * width + x] > threshold) {
                rows[y]++
                columns[x]++
                count++
            }
        }
        // Rows and columns that are mostly document give the extent; stray bright pixels do not count.
        val top = rows.indexOfFirst { it > width / 10 }
        val bottom = rows.indexOfLast { it > width / 10 }
        val left = columns.indexOfFirst { it > height / 10 }
        val right = columns.indexOfLast { it > height / 10 }
        if (top < 0 || left < 0) return null
        val box = Box(left, top, right, bottom)
        val frameArea = width * height.toDouble()
        if (box.area < MIN_AREA * frameArea || box.area > MAX_AREA * frameArea) return null
        return if (count.toDouble() / box.area >= MIN_FILL) box else null
    }

    private fun laplacianVariance(luma: IntArray, width: Int, box: Box): Double {
        var n = 0
        var sum = 0.0
        var squares = 0.0
        for (y in maxOf(box.top, 1) until box.bottom) for (x in maxOf(box.left, 1) until box.right) {
            val i = y * width + x
            val value = (luma[i - 1] + luma[i + 1] + luma[i - width] + luma[i + width] - 4 * luma[i]).toDouble()
            sum += value
            squares += value * value
            n++
        }
        if (n == 0) return 0.0
        val mean = sum / n
        return squares / n - mean * mean
    }

    private fun saturatedShare(luma: IntArray, width: Int, box: Box): Double {
        var saturated = 0
        for (y in box.top..box.bottom) for (x in box.left..box.right) {
            if (luma[y * width + x] >= SATURATED) saturated++
        }
        return saturated.toDouble() / box.area
    }
}
