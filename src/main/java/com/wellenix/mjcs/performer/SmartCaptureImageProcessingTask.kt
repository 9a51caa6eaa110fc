/*
 * Runs the capture library's quality analysis on the frame stored by setFrame, then maps the
 * result to a SmartCaptureImage whose bitmap is built from the same NV21 bytes. setFrame must be
 * called before call, otherwise reading the lateinit frame throws.
 */
package com.wellenix.mjcs.performer

import com.gbgplc.idscan.stickman.SmartCapture
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.util.ImageUtil

/**
 * Process the frame to look for Smart Capture issues
 */
class SmartCaptureImageProcessingTask : PerformerTask<SmartCaptureImage>() {

    private val imageConverter: ImageConverter = ImageConverterImpl()
    private val imageQualityResultMapper = ImageQualityResultMapper()

    @Suppress("TooGenericExceptionCaught")
    override fun call(): SmartCaptureImage? {
        MJCS.logD(TAG, "----------------------call()------------------------")
        // An empty frame skips processing and returns null, which the performer treats as a reason
        // to wait for the next frame.
        if (mFrame.isNotEmpty()) {
            MJCS.logD(TAG, "call() -> mFrame.length > 0: true -> ${mFrame.size}")
            val start = System.nanoTime()

            val result = SmartCapture.processImage(mFrame, mWidth, mHeight)
            val outImage =
                imageQualityResultMapper.map(
                    { ImageUtil.nv21ByteArrayToBitmap(mFrame, mWidth, mHeight, 90) },
                    result
                )
            MJCS.logD(TAG, "call() -> Uncropped Image Size > ${(outImage.image.allocationByteCount)/1024} KB")
            MJCS.logD(TAG, "call() -> Uncropped Byte Array Image Size > ${mFrame.size/ 1024} KB")

            val diff = System.nanoTime() - start

            // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds; for example,
            // 45,600,000 ns logs as 45.
            MJCS.logD(TAG, "call() -> mFrame.time:" + (diff / 1000000).toString())
            return outImage
        }
        MJCS.logD(TAG, "call() -> mFrame.length > 0: false")
        return null
    }

    companion object {
        private const val TAG = "SmartCaptureImageProcessingTask"
    }
}
