package com.wellenix.mjcs.scanner

/**
 * Why the document scanner ended without an image: [code] is one of the scanner's error codes
 * (2 crop failed, 5 camera, 6 user exit, 21 no camera permission), [message] tells the detail.
 */
data class ScannerError(val code: Int, val message: String)
