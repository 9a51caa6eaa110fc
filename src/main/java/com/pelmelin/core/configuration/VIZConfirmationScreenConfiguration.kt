package com.pelmelin.core.configuration

/**
 * Holds all the configuration fields for configuring the confirmation screen that is displayed
 * to the user after a successful VIZ capture.
 */
class VIZConfirmationScreenConfiguration {
    /**
     * Defaults: only the VIZ image is shown until a setter changes these.
     */
    private var shouldShowFaceImage = false
    private var shouldShowQRCodeImage = false
    /**
     * Only flag that starts true, so the VIZ image appears unless turned off.
     */
    private var shouldShowVIZImage = true

    fun setShouldShowFaceImage(shouldShowFaceImage: Boolean) {
        this.shouldShowFaceImage = shouldShowFaceImage
    }

    fun setShouldShowQRCodeImage(shouldShowQRCodeImage: Boolean) {
        this.shouldShowQRCodeImage = shouldShowQRCodeImage
    }

    fun setShouldShowVIZImage(shouldShowVIZImage: Boolean) {
        this.shouldShowVIZImage = shouldShowVIZImage
    }

    fun shouldShowFaceImage(): Boolean = shouldShowFaceImage

    fun shouldShowQRCodeImage(): Boolean = shouldShowQRCodeImage

    fun shouldShowVIZImage(): Boolean = shouldShowVIZImage
}
