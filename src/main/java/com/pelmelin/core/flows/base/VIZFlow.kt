@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.VIZConfirmationScreenConfiguration
import com.pelmelin.core.configuration.VIZResultScreenConfiguration

/**
 * Open so specific flows can extend it; it supplies VIZ defaults and inherits the shared Flow
 * settings.
 */
open class VIZFlow : Flow(), VIZFlowInterface {
    /**
     * Show touch to focus options
     */
    override var isTouchToFocusEnabled = false

    /**
     * If set to true, the user will be able to select a document type. Default is false.
     */
    @get:JvmName("shouldShowDocumentSelection")
    override var shouldShowDocumentSelection = false

    /**
     * If set to true, a confirmation screen will be shown after the fields are localized (and before they're recognized). Default is true.
     */
    @get:JvmName("shouldShowVIZConfirmation")
    override var shouldShowVIZConfirmation = true

    /**
     * The UI configuration for the VIZ confirmation screen.
     */
    @get:JvmName("getVIZConfirmationScreenConfiguration")
    override val vizConfirmationScreenConfiguration: VIZConfirmationScreenConfiguration = VIZConfirmationScreenConfiguration()

    /**
     * If this is set to false, the VIZ result screen will not be shown after localizing VIZ data.
     */
    @get:JvmName("shouldShowVIZResult")
    override var shouldShowVIZResult = true

    /**
     * The UI configuration for the VIZ result screen.
     */
    @get:JvmName("getVIZResultScreenConfiguration")
    override val vizResultScreenConfiguration: VIZResultScreenConfiguration = VIZResultScreenConfiguration()

    /**
     * If set to true, a button to toggle the flashlight will be shown on devices with a flashlight. Default is true.
     */
    @get:JvmName("shouldShowTorchButton")
    override var shouldShowTorchButton = true

    /**
     * Should a shutter sound be played when a successful document detection has occurred. Default is true.
     */
    @get:JvmName("shouldPlayShutterSound")
    override var shouldPlayShutterSound = true
}
