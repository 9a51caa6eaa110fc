/*
 * Exposes the shared ReadIDData holder through instance methods and keeps no state of its own, so
 * every instance reads and writes the same data. That data covers the flow, document types, NFC
 * access data, session, results, flags and failure. Each method forwards straight to ReadIDData.
 * The only change it makes on the way is copying the incoming document type list into a mutable
 * list.
 */
package com.pelmelin.core.repositories

import com.pelmelin.core.ReadIDData
import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.configuration.PageType
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.results.BaseResult
import com.pelmelin.core.results.Failure
import nl.galtatia.mrtd.model.ReadIDSession

internal class ReadIDDataRepository {

    /**
     * This can be null, and SessionRepository then treats the call as having nothing to retrieve.
     */
    fun getFlow(): Flow? = ReadIDData.flow

    fun getInternalDocumentTypes(): List<InternalDocumentType> = ReadIDData.getInternalDocumentTypes()

    fun setInternalDocumentTypes(internalDocumentTypes: List<InternalDocumentType>) {
        // toMutableList stores a new list, so later changes to the caller's list do not reach the
        // shared data.
        ReadIDData.setInternalDocumentTypes(internalDocumentTypes.toMutableList())
    }

    fun getInternalDocumentType(): InternalDocumentType = ReadIDData.getInternalDocumentType()

    fun setInternalDocumentType(internalDocumentType: InternalDocumentType) {
        ReadIDData.setInternalDocumentType(internalDocumentType)
    }

    fun getNfcAccessKey(): NFCAccessKey? = ReadIDData.nfcAccessKey

    fun getDocumentInfo(): DocumentInfo? = ReadIDData.documentInfo

    fun getFailure(): Failure? = ReadIDData.failure

    fun setFailure(failure: Failure?) {
        ReadIDData.failure = failure
    }

    fun getReadIDSession(): ReadIDSession? = ReadIDData.getReadIDSession()

    /**
     * SessionRepository calls this both when it stores a session and after a commit succeeds; null
     * is passed through unchanged.
     */
    fun setReadIDSession(readIDSession: ReadIDSession?) {
        ReadIDData.setReadIDSession(readIDSession)
    }

    /**
     * Looks up a stored result by its class, and the type parameter ties the returned value to the
     * requested class.
     */
    fun <T : BaseResult> getResult(type: Class<T>): T? = ReadIDData.getResult(type)

    /**
     * The key and the document info are always written together, so passing two nulls clears both.
     */
    fun setNfcAccessData(nfcAccessKey: NFCAccessKey?, documentInfo: DocumentInfo?) {
        ReadIDData.nfcAccessKey = nfcAccessKey
        ReadIDData.documentInfo = documentInfo
    }

    fun isQrCodeRequired(): Boolean = ReadIDData.isQRCodeRequired

    fun setQrCodeRequired(qrCodeRequired: Boolean) {
        ReadIDData.isQRCodeRequired = qrCodeRequired
    }

    fun isManualInputUsed(): Boolean = ReadIDData.isManualInputUsed

    fun setManualInputUsed(manualInputUsed: Boolean) {
        ReadIDData.isManualInputUsed = manualInputUsed
    }

    fun setSelectedInternalDocumentTypes(selectedInternalDocumentTypes: List<InternalDocumentType>) {
        ReadIDData.setSelectedInternalDocumentTypes(selectedInternalDocumentTypes)
    }

    fun resetInternalDocumentTypes() {
        ReadIDData.resetInternalDocumentTypes()
    }

    fun getLastPageType(): PageType? = ReadIDData.lastPageType

    fun setLastPageType(pageType: PageType?) {
        ReadIDData.lastPageType = pageType
    }

    fun isFallbackRequired(): Boolean = ReadIDData.isFallbackRequired

    fun setFallbackRequired(fallbackRequired: Boolean) {
        ReadIDData.isFallbackRequired = fallbackRequired
    }

    fun setResult(result: BaseResult) {
        ReadIDData.setResult(result)
    }

    /**
     * The two flags decide whether the stored failure and the selected document types are cleared
     * as well.
     */
    fun resetData(clearFailure: Boolean, clearSelectedInternalDocumentTypes: Boolean) {
        ReadIDData.resetData(clearFailure, clearSelectedInternalDocumentTypes)
    }

    fun getShouldPreventRemoveDocumentDialog(): Boolean = ReadIDData.shouldPreventRemoveDocumentDialog

    fun setShouldPreventRemoveDocumentDialog(shouldPreventRemoveDocumentDialog: Boolean) {
        ReadIDData.shouldPreventRemoveDocumentDialog = shouldPreventRemoveDocumentDialog
    }

    /**
     * SessionRepository calls this before it creates and stores a fresh local session.
     */
    fun clearReadIDSessionStates() = ReadIDData.clearReadIDSessionStates()

    /**
     * The default is false, and true is forwarded as the request to restore the first saved state.
     */
    fun restoreSessionState(restoreToFirstState: Boolean = false) {
        ReadIDData.restoreReadIDSessionState(restoreToFirstState)
    }

    fun saveSessionState() = ReadIDData.saveReadIDSessionState()
}
