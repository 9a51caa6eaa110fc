// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls. What the camera is set up with; null keeps the device's own value.
package io.fotoapparat.configuration

import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.FlashSelector

data class CameraConfiguration(
    val flashMode: FlashSelector? = null,
    val frameProcessor: FrameProcessor? = null
)

data class UpdateConfiguration(val flashMode: FlashSelector? = null)
