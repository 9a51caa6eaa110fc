package com.wellenix.cameracontroller

import android.animation.Animator
import android.view.View
import com.wellenix.cameracontroller.view.FrameViewState

/**
 * The overlay over the preview: the document frame's state, the smart-capture indicator, the help
 * screen and the manual-capture switches.
 */
interface CameraFrameInteraction {
    /** Told about the ID animation that [showIdAnimation] plays. */
    var idAnimationListener: Animator.AnimatorListener?

    /** Called with the switch's new state when the user turns manual capture on or off. */
    var manualCaptureStateChangeAction: ((Boolean) -> Unit)?

    fun setCameraManualCaptureSwitchVisibility(visible: Boolean, animate: Boolean = true)
    /**
     * With animate the switch fades; without it, its visibility changes at once.
     */
    fun setHelpManualCaptureSwitchVisibility(visible: Boolean, animate: Boolean = true)
    fun showIdAnimation()

    /** Shows [view] (null clears it) in the frame and marks the frame with [state]. */
    fun onStateChange(view: View?, state: FrameViewState)
    fun onSmartCaptureStateChange(active: Boolean)
    /**
     * True keeps the help animation running; false stops it.
     */
    fun onHelpStateChange(active: Boolean)
}
