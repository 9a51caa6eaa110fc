package com.wellenix.mjcs.performer

/**
 * Image Quality check result model data class
 */
data class ImageQualityCheck(val issue: ImageQualityIssue, val isDetected: Boolean)
