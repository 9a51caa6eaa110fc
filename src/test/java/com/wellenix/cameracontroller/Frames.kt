package com.wellenix.cameracontroller

/** NV21 preview frames of the camera stand-in's default size (640x480) for tests. */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480

    private fun frame(luma: (Int, Int) -> Int): ByteArray {
        // NV21 is a full luma plane plus half as many chroma bytes: 640*480*3/2 = 460,800. Chroma
        // 128 is neutral, so the frames are grey.
        val frame = ByteArray(WIDTH * HEIGHT * 3 / 2) { 128.toByte() }
        // Only the luma plane is written. Values above 127 wrap to negative bytes and read back
        // unsigned; for example, 200 is stored as -56.
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) frame[y * WIDTH + x] = luma(x, y).toByte()
        return frame
    }

    /** A light card with lines of dark print on a dark table, fully in view. */
    fun document() = frame { x, y ->
        val onCard = x in 120 until 520 && y in 100 until 380
        // Rows of print 6 pixels tall every 16, dots 5 wide every 8, set 20 pixels inside the
        // card's edges.
        val print = onCard && x in 140 until 500 && y in 120 until 360 && (y - 120) % 16 < 6 && (x - 140) % 8 < 5
        when {
            print -> 50
            onCard -> 200
            else -> 40
        }
    }

    fun blank() = frame { _, _ -> 128 }

    /** The same frame out of focus: the luma plane box-blurred twice with a 9x9 window. */
    fun blur(frame: ByteArray): ByteArray {
        // and 0xff reads each byte as unsigned 0..255.
        var luma = IntArray(WIDTH * HEIGHT) { frame[it].toInt() and 0xff }
        repeat(2) {
            val next = IntArray(luma.size)
            for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                var sum = 0
                var n = 0
                for (dy in -4..4) for (dx in -4..4) {
                    val yy = y + dy
                    val xx = x + dx
                    // At the borders the window is clipped and the average taken over fewer
                    // pixels, so the edges don't darken.
                    if (yy in 0 until HEIGHT && xx in 0 until WIDTH) {
                        sum += luma[yy * WIDTH + xx]
                        n++
                    }
                }
                next[y * WIDTH + x] = sum / n
            }
            luma = next
        }
        // Chroma bytes are copied unchanged, and the input frame is left untouched.
        return frame.copyOf().also { out -> luma.forEachIndexed { i, v -> out[i] = v.toByte() } }
    }
}
