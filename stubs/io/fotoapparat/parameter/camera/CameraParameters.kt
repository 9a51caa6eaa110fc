// Stand-in for io.fotoapparat's CameraParameters (the camera library, not served): the settings a
// camera was opened with, as far as the capture metadata reads them.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.Resolution

data class CameraParameters(
    val sensorSensitivity: Int?,
    val pictureResolution: Resolution,
    val previewResolution: Resolution
)
