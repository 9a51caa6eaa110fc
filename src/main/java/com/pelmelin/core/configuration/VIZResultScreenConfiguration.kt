/*
 * Holds the display switches for the VIZ result screen as plain mutable state, with one private
 * Boolean for each screen element and a data mode that picks which result fields appear. Each
 * switch is written through its setShouldShowX method and read through the matching shouldShowX
 * method. Every switch starts false, so a new instance shows no element until one is turned on,
 * while the data mode starts at ALL. The setters return nothing, so unlike UIResources these calls
 * cannot be chained.
 */
package com.pelmelin.core.configuration

/**
 * Holds all the configuration fields available for configuring the result screen displayed to the user
 * after a successful VIZ capture.
 */
class VIZResultScreenConfiguration {
    /**
     * Every switch below defaults to false, and the only way to change one from outside is its
     * setter.
     */
    private var shouldShowFaceImage = false
    private var shouldShowMRZFieldImages = false
    private var shouldShowMRZImage = false
    private var shouldShowMRZText = false
    private var shouldShowQRCodeImage = false
    private var shouldShowQRCodeResult = false
    private var shouldShowVIZImage = false
    private var shouldShowVIZPerformanceResult = false

    /**
     * The JvmName annotations give Java callers getVIZResultDataMode and setVIZResultDataMode
     * instead of the default getVizResultDataMode. The default ALL shows every result field unless
     * a caller narrows it.
     */
    @get:JvmName("getVIZResultDataMode")
    @set:JvmName("setVIZResultDataMode")
    var vizResultDataMode: VIZResultDataMode =
        VIZResultDataMode.ALL

    fun setShouldShowFaceImage(shouldShowFaceImage: Boolean) {
        this.shouldShowFaceImage = shouldShowFaceImage
    }

    fun setShouldShowMRZFieldImages(shouldShowMRZFieldImages: Boolean) {
        this.shouldShowMRZFieldImages = shouldShowMRZFieldImages
    }

    fun setShouldShowMRZImage(shouldShowMRZImage: Boolean) {
        this.shouldShowMRZImage = shouldShowMRZImage
    }

    fun setShouldShowMRZText(shouldShowMRZText: Boolean) {
        this.shouldShowMRZText = shouldShowMRZText
    }

    fun setShouldShowQRCodeImage(shouldShowQRCodeImage: Boolean) {
        this.shouldShowQRCodeImage = shouldShowQRCodeImage
    }

    fun setShouldShowQRCodeResult(shouldShowQRCodeResult: Boolean) {
        this.shouldShowQRCodeResult = shouldShowQRCodeResult
    }

    fun setShouldShowVIZImage(shouldShowVIZImage: Boolean) {
        this.shouldShowVIZImage = shouldShowVIZImage
    }

    fun setShouldShowVIZPerformanceResult(shouldShowVIZPerformanceResult: Boolean) {
        this.shouldShowVIZPerformanceResult = shouldShowVIZPerformanceResult
    }

    fun shouldShowFaceImage(): Boolean = shouldShowFaceImage

    fun shouldShowMRZFieldImages(): Boolean = shouldShowMRZFieldImages

    fun shouldShowMRZImage(): Boolean = shouldShowMRZImage

    fun shouldShowMRZText(): Boolean = shouldShowMRZText

    fun shouldShowQRCodeImage(): Boolean = shouldShowQRCodeImage

    fun shouldShowQRCodeResult(): Boolean = shouldShowQRCodeResult

    fun shouldShowVIZImage(): Boolean = shouldShowVIZImage

    fun shouldShowVIZPerformanceResult(): Boolean = shouldShowVIZPerformanceResult
}
