/*
 * Turns one smart-capture image result into at most one quality alert. When alerts are enabled for
 * the scanner type, the first issue that is both enabled and detected is shown through
 * showQualityError and counted in the metadata. If none qualifies, onGoodImageQuality runs
 * instead.
 */
package com.wellenix.mjcs.util

import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.performer.ImageQualityCheck
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.performer.SmartCaptureImage

internal object SmarteCaptureImageUtil {
    fun checkSmartCaptureImageQuality(
        result: SmartCaptureImage,
        scannerType: ScannerType,
        mjcsMetadata: MjcsMetadata,
        showQualityError: (ImageQualityIssue) -> Unit,
        onGoodImageQuality: () -> Unit
    ) {
        val qualityCheckConfig = scannerType.qualityCheckConfig

        // With alerts disabled, neither callback runs and nothing is counted.
        if (!qualityCheckConfig.enableAlert) {
            return
        }

        when {
            // Branch order sets priority: a frame flagged for both blur and glare reports only
            // blur. Boundary and low-resolution issues are passed over unless a document is
            // present.
            qualityCheckConfig.enableBoundary &&
                isIssueDetected(result.checks, ImageQualityIssue.NOT_IN_FRAME) && result.isDocumentPresent -> {
                showQualityError(ImageQualityIssue.NOT_IN_FRAME)
                mjcsMetadata.incrementDocumentBoundary()
            }

            qualityCheckConfig.enableBlur && isIssueDetected(result.checks, ImageQualityIssue.BLUR) -> {
                showQualityError(ImageQualityIssue.BLUR)
                mjcsMetadata.incrementBlurryFrame()
            }

            qualityCheckConfig.enableGlare && isIssueDetected(result.checks, ImageQualityIssue.GLARE) -> {
                showQualityError(ImageQualityIssue.GLARE)
                mjcsMetadata.incrementGlareFrame()
            }

            qualityCheckConfig.enableDistance &&
                isIssueDetected(result.checks, ImageQualityIssue.LOW_RES) && result.isDocumentPresent -> {
                showQualityError(ImageQualityIssue.LOW_RES)
                mjcsMetadata.incrementLowResFrame()
            }

            else -> onGoodImageQuality()
        }
    }

    /**
     * True only if some check names this issue and is marked detected, so an empty list gives
     * false.
     */
    private fun isIssueDetected(checks: List<ImageQualityCheck>, issue: ImageQualityIssue): Boolean {
        return checks.any { it.isDetected && it.issue == issue }
    }
}
