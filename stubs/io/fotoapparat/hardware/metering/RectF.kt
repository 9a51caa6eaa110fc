// Stand-in for io.fotoapparat's focus/metering rectangle (the camera library, not served): the area
// of the preview the camera focuses on, in the library's own coordinates.
package io.fotoapparat.hardware.metering

data class RectF(val left: Float, val top: Float, val right: Float, val bottom: Float)
