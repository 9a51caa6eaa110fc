/*
 * Holds one processed frame as a bitmap with its quality verdict and its per-check results.
 */
package com.wellenix.mjcs.performer

import android.graphics.Bitmap

data class SmartCaptureImage(
    val image: Bitmap,
    val hasNoQualityIssues: Boolean,
    val checks: List<ImageQualityCheck>,
    val isDocumentPresent: Boolean
)
