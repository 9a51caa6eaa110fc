/*
 * Defines the viz_camera_permission_granted event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZCameraPermissionGranted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_camera_permission_granted"
    }
}
