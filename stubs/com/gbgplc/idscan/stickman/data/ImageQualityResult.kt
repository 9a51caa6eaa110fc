// Stand-in for the image-quality engine com.gbgplc.idscan.stickman (not served anywhere reachable): only
// the members this project calls. The checks one frame passed and failed, by their keys.
package com.gbgplc.idscan.stickman.data

class ImageQualityResult(
    val failedChecks: List<String>,
    val successfulChecks: List<String>,
    val isDocumentPresent: Boolean
) {
    val isGood: Boolean get() = failedChecks.isEmpty()
}
