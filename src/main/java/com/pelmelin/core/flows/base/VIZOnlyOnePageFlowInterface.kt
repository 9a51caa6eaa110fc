@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.FeatureRequirement
import com.pelmelin.core.configuration.MRZValidation
import com.pelmelin.core.configuration.PageType

/**
 * Single-page camera flow with per-feature detection requirements.
 */
interface VIZOnlyOnePageFlowInterface : VIZFlowInterface {
    /**
     * The time in milliseconds after which the user can capture fields manually in the UI with low image quality.
     *
     * A negative value disables this fallback feature.
     *
     * Optional.
     */
    @get:JvmName("allowManualCaptureAfterTimeout")
    var allowManualCaptureAfterTimeout: Long

    /**
     * The allowed Page Types the user can pick when posed with a document type selection.
     */
    var allowedPageTypes: List<PageType>

    /**
     * The Face image requirement feature.
     * [FeatureRequirement.MAY_BE_AVAILABLE] means that no extra code will be run to detect this type of feature during image capture.
     */
    var faceImageFeatureRequirement: FeatureRequirement

    /**
     * Whether fast capture mode is enabled.
     */
    var fastCaptureMode: Boolean

    /**
     * The MRZ feature requirement. Optional.
     *
     * [FeatureRequirement.MAY_BE_AVAILABLE] means that no extra code will be run to detect this type of feature during image capture.
     */
    @get:JvmName("getMRZFeatureRequirement")
    @set:JvmName("setMRZFeatureRequirement")
    var mrzFeatureRequirement: FeatureRequirement

    /**
     * MRZ validation configuration. Determines how the validation flags will be set.
     */
    @get:JvmName("getMRZValidation")
    @set:JvmName("setMRZValidation")
    var mrzValidation: MRZValidation

    /**
     * The QR code feature requirement. Optional.
     *
     * [FeatureRequirement.MAY_BE_AVAILABLE] means that no extra code will be run to detect this type of feature during image capture.
     */
    @get:JvmName("getQRCodeFeatureRequirement")
    @set:JvmName("setQRCodeFeatureRequirement")
    var qrCodeFeatureRequirement: FeatureRequirement

    /**
     * Set the allowed page types to pick when posed with a document type selection.
     */
    fun setAllowedPageTypes(vararg allowedPageTypes: PageType)

    /**
     * Determine whether or not to allow the user to configure their own quality conditions after the
     * time configured in the [VIZOnlyOnePageFlowInterface.allowManualCaptureAfterTimeout] has expired.
     */
    @get:JvmName("shouldAllowLoweringQualityRequirements")
    var shouldAllowLoweringQualityRequirements: Boolean

    /**
     * The user can require that no fingers are on the document or not.
     *
     * If set to true, it will refrain from capturing documents until no fingers are detected based on image processing.
     */
    @get:JvmName("shouldRequireNoFingerOnDocument")
    var shouldRequireNoFingerOnDocument: Boolean

    /**
     * Whether or not to require the user to position their phone in such a way that no glare appears on the document.
     *
     * Warning! This is a hard requirement and could take more time than expected.
     *
     * Optional.
     */
    @get:JvmName("shouldRequireNoGlareOnDocument")
    var shouldRequireNoGlareOnDocument: Boolean

    /**
     * Whether or not to require a sharp image.
     *
     * Warning! This is a hard requirement and could take more time than expected.
     *
     * Optional.
     */
    @get:JvmName("shouldRequireSharpImage")
    var shouldRequireSharpImage: Boolean
}
