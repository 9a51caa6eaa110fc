// Stand-in for the image-quality engine com.gbgplc.idscan.stickman (not served anywhere reachable): only
// the members this project calls. Errors of the engine; an input error rejects just the frame given.
package com.gbgplc.idscan.stickman.data

open class SmartCaptureError(message: String) : Exception(message)

class SmartCaptureInputError(message: String) : SmartCaptureError(message)
