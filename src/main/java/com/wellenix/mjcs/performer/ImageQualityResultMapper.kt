/*
 * Converts a capture library quality result into a SmartCaptureImage, calling the bitmap provider
 * once per call.
 */
package com.wellenix.mjcs.performer

import android.graphics.Bitmap
import com.gbgplc.idscan.stickman.data.ImageQualityResult

class ImageQualityResultMapper {
    fun map(imageProvider: () -> Bitmap, result: ImageQualityResult): SmartCaptureImage {
        // Failed keys become detected checks and come first, followed by passed keys as undetected
        // checks.
        val checks =
            result.failedChecks.map { ImageQualityCheck(ImageQualityIssue.of(it), true) } +
                result.successfulChecks.map { ImageQualityCheck(ImageQualityIssue.of(it), false) }
        return SmartCaptureImage(
            imageProvider(),
            result.isGood,
            checks,
            result.isDocumentPresent
        )
    }
}
