@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.VIZConfirmationScreenConfiguration
import com.pelmelin.core.configuration.VIZResultScreenConfiguration

/**
 * Camera capture settings for the visual inspection zone, shared by all VIZ flows.
 */
interface VIZFlowInterface {
    /**
     * The UI configuration for the VIZ confirmation screen.
     */
    @get:JvmName("getVIZConfirmationScreenConfiguration")
    val vizConfirmationScreenConfiguration: VIZConfirmationScreenConfiguration

    /**
     * The UI configuration for the VIZ result screen.
     */
    @get:JvmName("getVIZResultScreenConfiguration")
    val vizResultScreenConfiguration: VIZResultScreenConfiguration

    /**
     * Show touch to focus options
     */
    var isTouchToFocusEnabled: Boolean

    /**
     * Should a shutter sound be played when a successful document detection has occurred. Default is true.
     */
    @get:JvmName("shouldPlayShutterSound")
    var shouldPlayShutterSound: Boolean

    /**
     * If set to true, the user will be able to select a document type. Default is false.
     */
    @get:JvmName("shouldShowDocumentSelection")
    var shouldShowDocumentSelection: Boolean

    /**
     * If set to true, a confirmation screen will be shown after the fields are localized (and before they're recognized). Default is true.
     */
    @get:JvmName("shouldShowVIZConfirmation")
    var shouldShowVIZConfirmation: Boolean

    /**
     * If this is set to false, the VIZ result screen will not be shown after localizing VIZ data.
     */
    @get:JvmName("shouldShowVIZResult")
    var shouldShowVIZResult: Boolean

    /**
     * If set to true, a button to toggle the flashlight will be shown on devices with a flashlight. Default is true.
     */
    @get:JvmName("shouldShowTorchButton")
    var shouldShowTorchButton: Boolean
}
