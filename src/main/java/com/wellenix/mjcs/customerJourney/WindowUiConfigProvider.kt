package com.wellenix.mjcs.customerJourney

/**
 * A screen shown in the journey's container that says how the window should look while it is
 * shown; screens that do not say anything run full screen.
 */
interface WindowUiConfigProvider {
    /**
     * The default is true, so a screen only overrides this to leave full screen.
     */
    val isFullScreen: Boolean get() = true
}
