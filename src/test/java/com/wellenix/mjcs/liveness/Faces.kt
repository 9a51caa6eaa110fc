package com.wellenix.mjcs.liveness

import com.wellenix.idfb.liveness.models.Action
import kotlin.math.sqrt

/**
 * NV21 frames (640x480) of a drawn face for tests: a light oval on a dark room, two dark eyes and a
 * mouth. [Action]s move the features as a head does in the picture a front camera takes (the user's
 * left is the picture's right), and bend the mouth for a smile or a frown.
 */
object Faces {
    const val WIDTH = 640
    const val HEIGHT = 480

    fun face(action: Action = Action.TiltStraight): ByteArray {
        val cx = 320f
        val cy = 240f
        val rx = 110f
        val ry = 150f
        // Shift of the features as a share of the face's half size, and the mouth's bend.
        val (sx, sy, bend) = when (action) {
            Action.TiltLeft -> Triple(0.35f, 0f, 0f)
            Action.TiltRight -> Triple(-0.35f, 0f, 0f)
            Action.TiltUp -> Triple(0f, -0.35f, 0f)
            Action.TiltDown -> Triple(0f, 0.35f, 0f)
            Action.Smile -> Triple(0f, 0f, 1f)
            Action.Frown -> Triple(0f, 0f, -1f)
            else -> Triple(0f, 0f, 0f)
        }
        // Chroma 128 keeps the picture grey; only luma is written below.
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2) { 128.toByte() }
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
            // Coordinates scaled to the oval, where nx*nx+ny*ny <= 1 is inside. For example, x=430
            // gives nx=(430-320)/110=1, the right edge.
            val nx = (x - cx) / rx
            val ny = (y - cy) / ry
            val onFace = nx * nx + ny * ny <= 1f
            // Feature coordinates, moved with the head.
            val fx = nx - sx
            val fy = ny - sy
            val eye = dist(fx, fy, -0.38f, -0.25f) < 0.13f || dist(fx, fy, 0.38f, -0.25f) < 0.13f
            // A parabola that stays at 0.45 in the middle. At its ends (fx=±0.45) a smile lifts it
            // to 0.2 and a frown drops it to 0.7.
            val mouthY = 0.45f - bend * 0.25f * (fx / 0.45f) * (fx / 0.45f)
            val mouth = fx in -0.45f..0.45f && kotlin.math.abs(fy - mouthY) < 0.06f
            frame[y * WIDTH + x] = when {
                // Features are drawn only inside the oval, so a shifted feature past the edge is
                // cut off.
                onFace && (eye || mouth) -> 45
                onFace -> 205
                else -> 35
            }.toByte()
        }
        return frame
    }

    private fun dist(x: Float, y: Float, px: Float, py: Float) = sqrt((x - px) * (x - px) + (y - py) * (y - py))
}
