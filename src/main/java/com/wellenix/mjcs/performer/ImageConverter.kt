package com.wellenix.mjcs.performer

/**
 * Turns a camera frame into an encoded still.
 */
interface ImageConverter {
    /**
     * @param image NV21 bytes of the frame
     * @return the frame as JPEG bytes
     */
    fun yuvToJpeg(image: ByteArray, width: Int, height: Int): ByteArray
}
