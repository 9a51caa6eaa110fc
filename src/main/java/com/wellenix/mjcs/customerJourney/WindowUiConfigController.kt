/*
 * Switches the window between full-screen and normal mode to match the screen in the container.
 */
package com.wellenix.mjcs.customerJourney

import androidx.fragment.app.FragmentActivity
import com.wellenix.mjcs.util.disableFullScreenMode
import com.wellenix.mjcs.util.enableFullScreenMode

/**
 * Sets the window as the screen in [containerId] asks through [WindowUiConfigProvider].
 */
object WindowUiConfigController {
    fun apply(activity: FragmentActivity, containerId: Int) {
        val provider = activity.supportFragmentManager.findFragmentById(containerId) as? WindowUiConfigProvider
        // Only an explicit false disables full screen; no fragment, or one that is not a provider,
        // gets full screen.
        if (provider?.isFullScreen == false) activity.disableFullScreenMode() else activity.enableFullScreenMode()
    }
}
