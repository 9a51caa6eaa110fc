/*
 * Adds visual-inspection and document-type settings to the NFC flow by forwarding each property to
 * one of two private helper flow objects. Every getter reads from and every setter writes to
 * vizFlow or documentTypeFlow, so these settings live in the helpers rather than in fields of this
 * class. The two screen configurations are exposed as the helper's own objects, and callers adjust
 * them in place.
 */
package com.pelmelin.nfc.flows.base

import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.VIZConfirmationScreenConfiguration
import com.pelmelin.core.configuration.VIZResultScreenConfiguration
import com.pelmelin.core.flows.base.DocumentTypeFlow
import com.pelmelin.core.flows.base.VIZFlow
import com.pelmelin.core.flows.base.VIZNFCFlowInterface

abstract class VIZNFCFlow : NFCFlow(), VIZNFCFlowInterface {

    /**
     * Backs the confirmation, result, selection, focus, torch and shutter options below.
     */
    private val vizFlow = VIZFlow()
    /**
     * Backs allowedDocumentTypes and shouldRequirePersonalNumber.
     */
    private val documentTypeFlow = DocumentTypeFlow()

    /**
     * Each read returns the configuration object vizFlow currently holds, so changes made through
     * it land in vizFlow.
     */
    override val vizConfirmationScreenConfiguration: VIZConfirmationScreenConfiguration get() = vizFlow.vizConfirmationScreenConfiguration

    override val vizResultScreenConfiguration: VIZResultScreenConfiguration get() = vizFlow.vizResultScreenConfiguration

    override var shouldShowVIZConfirmation: Boolean
        get() = vizFlow.shouldShowVIZConfirmation
        set(shouldShowVIZConfirmation) { vizFlow.shouldShowVIZConfirmation = shouldShowVIZConfirmation }

    override var shouldShowVIZResult: Boolean
        get() = vizFlow.shouldShowVIZResult
        set(shouldShowVIZResult) { vizFlow.shouldShowVIZResult = shouldShowVIZResult }

    override var shouldShowDocumentSelection: Boolean
        get() = vizFlow.shouldShowDocumentSelection
        set(shouldShowDocumentSelection) { vizFlow.shouldShowDocumentSelection = shouldShowDocumentSelection }

    override var isTouchToFocusEnabled: Boolean
        get() = vizFlow.isTouchToFocusEnabled
        set(touchToFocusEnabled) { vizFlow.isTouchToFocusEnabled = touchToFocusEnabled }

    override var shouldShowTorchButton: Boolean
        get() = vizFlow.shouldShowTorchButton
        set(shouldShowTorchButton) { vizFlow.shouldShowTorchButton = shouldShowTorchButton }

    /**
     * The varargs are copied into a list and routed through the property setter, so they end up in
     * documentTypeFlow. A call with no arguments stores an empty list.
     */
    override fun setAllowedDocumentTypes(vararg allowedDocumentTypes: DocumentType) { this.allowedDocumentTypes = allowedDocumentTypes.toList() }

    override var allowedDocumentTypes: List<DocumentType>
        get() = documentTypeFlow.allowedDocumentTypes
        set(allowedDocumentTypes) { documentTypeFlow.allowedDocumentTypes = allowedDocumentTypes }

    override var shouldPlayShutterSound: Boolean
        get() = vizFlow.shouldPlayShutterSound
        set(shouldPlayShutterSound) { vizFlow.shouldPlayShutterSound = shouldPlayShutterSound }

    override var shouldRequirePersonalNumber: Boolean
        get() = documentTypeFlow.shouldRequirePersonalNumber
        set(shouldRequirePersonalNumber) { documentTypeFlow.shouldRequirePersonalNumber = shouldRequirePersonalNumber }
}
