package com.wellenix.mjcs.performer

/**
 * Performer feeds frames in; Scanner receives either one finished image or an error.
 */
interface PerformerScannerContract {

    /**
     * The performer for the scanner
     */
    interface Performer {
        /**
         * On performer ready
         * @param frame The latest frame captured by the camera
         * @param width The width of the frame
         * @param height The height of the frame
         * @return True if the performer has finished, false if it has not
         */
        fun onFrameReady(frame: ByteArray, width: Int, height: Int): Boolean

        /**
         * Cancel the performer
         */
        fun cancel()
    }

    /**
     * The scanner
     */
    interface Scanner {
        /**
         * When performing is finished
         * @param image The latest image from smart capture service
         */
        fun onPerformingFinished(image: SmartCaptureImage)

        /**
         * Callback for the error from performer
         * @param message error message
         */
        fun onError(message: String)
    }
}
