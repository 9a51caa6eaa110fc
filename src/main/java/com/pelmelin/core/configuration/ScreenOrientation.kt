package com.pelmelin.core.configuration

/**
 * Defines the screen orientation behaviour.
 */
enum class ScreenOrientation {
    /**
     * Allows all orientations.
     */
    ALLOW_ALL,
    /**
     * Restriction to portrait only.
     */
    PORTRAIT_ONLY,
    /**
     * Restriction to landscape only.
     */
    LANDSCAPE_ONLY,
    /**
     * Inherits the screen orientation behaviour.
     */
    INHERIT
}
