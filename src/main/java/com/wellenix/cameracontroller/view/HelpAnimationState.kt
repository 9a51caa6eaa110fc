package com.wellenix.cameracontroller.view

/** CONTINUOUS plays the help clips as a chain; STOP rewinds them. */
enum class HelpAnimationState {
    CONTINUOUS, STOP
}
