package com.pelmelin.nfc.flows.base

import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.VIZConfirmationScreenConfiguration
import com.pelmelin.core.configuration.VIZResultScreenConfiguration
import com.pelmelin.core.flows.base.DocumentTypeFlow
import com.pelmelin.core.flows.base.VIZFlow
import com.pelmelin.core.flows.base.VIZNFCFlowInterface

/**
 * Adds VIZ options by delegating to private VIZFlow and DocumentTypeFlow instances instead of
 * inheriting them, since this class already extends NFCFlow.
 */
abstract class VIZNFCFlow : NFCFlow(), VIZNFCFlowInterface {

    /**
     * Each flow instance owns its own delegates, so settings never leak between flows.
     */
    private val vizFlow = VIZFlow()
    private val documentTypeFlow = DocumentTypeFlow()

    override fun getVIZConfirmationScreenConfiguration(): VIZConfirmationScreenConfiguration = vizFlow.getVIZConfirmationScreenConfiguration()

    override fun getVIZResultScreenConfiguration(): VIZResultScreenConfiguration = vizFlow.getVIZResultScreenConfiguration()

    override fun setShouldShowVIZConfirmation(shouldShowVIZConfirmation: Boolean) = vizFlow.setShouldShowVIZConfirmation(shouldShowVIZConfirmation)

    override fun shouldShowVIZConfirmation() = vizFlow.shouldShowVIZConfirmation()

    override fun setShouldShowVIZResult(shouldShowVIZResult: Boolean) = vizFlow.setShouldShowVIZResult(shouldShowVIZResult)

    override fun shouldShowVIZResult() = vizFlow.shouldShowVIZResult()

    override fun setShouldShowDocumentSelection(shouldShowDocumentSelection: Boolean) = vizFlow.setShouldShowDocumentSelection(shouldShowDocumentSelection)

    override fun shouldShowDocumentSelection() = vizFlow.shouldShowDocumentSelection()

    override fun setTouchToFocusEnabled(touchToFocusEnabled: Boolean) = vizFlow.setTouchToFocusEnabled(touchToFocusEnabled)

    override fun isTouchToFocusEnabled() = vizFlow.isTouchToFocusEnabled()

    override fun setShouldShowTorchButton(shouldShowTorchButton: Boolean) = vizFlow.setShouldShowTorchButton(shouldShowTorchButton)

    override fun shouldShowTorchButton() = vizFlow.shouldShowTorchButton()

    /**
     * The vararg form is converted to a list so both overloads share one path; calling it with no
     * arguments passes an empty list.
     */
    override fun setAllowedDocumentTypes(vararg allowedDocumentTypes: DocumentType): Unit = setAllowedDocumentTypes(allowedDocumentTypes.toList())

    override fun setAllowedDocumentTypes(allowedDocumentTypes: List<DocumentType>): Unit = documentTypeFlow.setAllowedDocumentTypes(allowedDocumentTypes)

    override fun getAllowedDocumentTypes(): List<DocumentType> = documentTypeFlow.getAllowedDocumentTypes()

    override fun setShouldPlayShutterSound(shouldPlayShutterSound: Boolean) = vizFlow.setShouldPlayShutterSound(shouldPlayShutterSound)

    override fun shouldPlayShutterSound() = vizFlow.shouldPlayShutterSound()

    /**
     * The personal-number requirement is kept with the document type settings, not with the VIZ
     * screen settings.
     */
    override fun shouldRequirePersonalNumber() = documentTypeFlow.shouldRequirePersonalNumber()

    override fun setShouldRequirePersonalNumber(shouldRequirePersonalNumber: Boolean) = documentTypeFlow.setShouldRequirePersonalNumber(shouldRequirePersonalNumber)
}
