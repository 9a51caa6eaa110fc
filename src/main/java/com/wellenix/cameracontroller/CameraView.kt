package com.wellenix.cameracontroller

import android.view.View

/**
 * What a camera screen offers its host: the visibility of its controls, the frame feed, popups,
 * titles and templates over the preview, and the camera's start and stop.
 */
interface CameraView {
    /**
     * Each flag shows or hides its control on the screen.
     */
    var isCaptureButtonVisible: Boolean
    var isCancelButtonVisible: Boolean
    var isInfoButtonVisible: Boolean
    var isFacingButtonVisible: Boolean
    var isFlashButtonVisible: Boolean
    var isLogoVisible: Boolean
    var isUIElementsVisible: Boolean

    /** While true, every preview frame goes to [Callback.onFrame]. */
    var frameFeedEnabled: Boolean

    fun setDefaultCameraLogoContentDescription(contentDescription: String)
    fun registerCallback(callback: Callback)
    fun unregisterCallback()

    /** A [duration] of -1 keeps the popup until it is hidden. */
    fun showPopup(view: View?, duration: Long)
    fun showPopup(text: CharSequence, duration: Long)
    fun hidePopup()
    fun showTitle(title: String, subTitle: String)
    fun hideTitle()
    /**
     * templateKey is one of the Constants keys or a key given to setCustomTemplates.
     */
    fun showTemplate(templateKey: String, duration: Long)
    fun hideTemplate()

    fun start()
    fun stop()

    /** The facing of the lens in use, as android.hardware.Camera.CameraInfo names it. */
    fun getCurrentFacing(): Int

    interface Builder {
        /**
         * With false, a tap on the preview does not focus.
         */
        fun allowTapToFocus(isAllowed: Boolean): Builder
        fun setPhotoSize(photoSize: Int): Builder
        /**
         * Takes a Camera.CameraInfo facing constant, as getCurrentFacing returns.
         */
        fun setDefaultFacing(cameraFacing: Int): Builder
        fun setPopupLayoutResourceId(popupLayoutResourceId: Int): Builder
        /**
         * Template.getDefaultTemplateLayoutId rejects any key outside
         * Constants.DEFAULT_TEMPLATE_KEYS_LIST with IllegalArgumentException.
         */
        fun setDefaultTemplates(vararg keys: String): Builder
        fun setCustomTemplates(keyTemplateMap: Map<String, View>): Builder
        fun setCancelButtonVisibility(isCancelButtonVisible: Boolean): Builder
        fun setCaptureButtonVisibility(isCaptureButtonVisible: Boolean): Builder
        fun setInfoButtonVisibility(isInfoButtonVisible: Boolean): Builder
        fun setFacingButtonVisibility(isFacingButtonVisible: Boolean): Builder
        fun setFlashButtonVisibility(isFlashButtonVisible: Boolean): Builder
        fun build(): CameraView
    }
}
