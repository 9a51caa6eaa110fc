/*
 * Holds the state of one document-reading run in a singleton: the active flow, the reading session
 * and a stack of its saved states, the candidate internal document types, typed results and UI
 * flags. resetData rebuilds this state between attempts. It drops per-attempt flags and results,
 * reloads document info and access key from an NFC-only flow, recomputes the document types and
 * rolls the session back to its first saved state. The flow must be assigned before
 * setReadIDSession, as ReadIDUI.createIntent does, because the session takes the flow's opaque ID
 * before its initial state is pushed.
 */
package com.pelmelin.core

import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.configuration.PageType
import com.pelmelin.core.flows.base.DocumentTypeFlowInterface
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCOnlyFlowInterface
import com.pelmelin.core.flows.base.VIZOnlyOnePageFlowInterface
import com.pelmelin.core.results.BaseResult
import com.pelmelin.core.results.Failure
import com.pelmelin.core.utils.LogUtils
import nl.galtatia.mrtd.model.ReadIDSession

object ReadIDData {

    /**
     * Keys paired with the INTERNAL_SETTING_DEFAULT_ values below.
     */
    const val INTERNAL_SETTING_BOOLEAN_AA_ENABLED = "boolean_setting_aa_enabled"
    const val INTERNAL_SETTING_BOOLEAN_EAC_CA_ENABLED = "boolean_setting_eac_ca_enabled"
    const val INTERNAL_SETTING_INTEGER_MINIMUM_ISO_DEP_TIMEOUT = "integer_setting_minimum_iso_dep_timeout"
    const val INTERNAL_SETTING_INTEGER_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE =
        "integer_setting_extended_length_max_buffer_block_size"

    const val INTERNAL_SETTING_DEFAULT_AA_ENABLED = true
    const val INTERNAL_SETTING_DEFAULT_EAC_CA_ENABLED = true
    const val INTERNAL_SETTING_DEFAULT_MINIMUM_ISO_DEP_TIMEOUT = 30000
    const val INTERNAL_SETTING_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = 0

    const val versionName = "4.93.0"

    private var readIDSession: ReadIDSession? = null

    /**
     * Must hold at least one entry, because getInternalDocumentType reads index 0.
     */
    private var internalDocumentTypes: MutableList<InternalDocumentType> = mutableListOf(InternalDocumentType.PASSPORT)
    /**
     * Null means no explicit selection; when set it takes precedence over the flow in
     * resetInternalDocumentTypes.
     */
    private var selectedInternalDocumentTypes: MutableList<InternalDocumentType>? = null
    /**
     * Stack of session snapshots: saveReadIDSessionState pushes and restoreReadIDSessionState pops
     * the newest.
     */
    private val readIDSessionStates = mutableListOf<ReadIDSession.ReadIDSessionState>()
    private val results = mutableListOf<BaseResult>()

    var isManualInputUsed = false
    var isQRCodeRequired = false
    var isFallbackRequired = false

    /**
     * The JvmName lets Java callers use shouldPreventRemoveDocumentDialog() instead of the default
     * getter name.
     */
    @get:JvmName("shouldPreventRemoveDocumentDialog")
    var shouldPreventRemoveDocumentDialog = false

    var failure: Failure? = null
    var lastPageType: PageType? = null

    var documentInfo: DocumentInfo? = null

    @get:JvmName("getNFCAccessKey")
    @set:JvmName("setNFCAccessKey")
    var nfcAccessKey: NFCAccessKey? = null

    var flow: Flow? = null

    fun getInternalDocumentType(): InternalDocumentType {
        return internalDocumentTypes[0]
    }

    fun clearReadIDSessionStates() {
        readIDSessionStates.clear()
    }

    fun getInternalDocumentTypes(): MutableList<InternalDocumentType> {
        return internalDocumentTypes
    }

    fun getReadIDSession(): ReadIDSession? {
        return readIDSession
    }

    /**
     * Returns the first stored result that is an instance of [clazz], or null if there is none.
     */
    fun <T : BaseResult> getResult(clazz: Class<T>): T? {
        // setResult keeps one entry per exact class, but an instance check can also match a
        // subclass, so the earliest stored match wins.
        return results.find { clazz.isInstance(it) }?.let { clazz.cast(it) }
    }

    fun resetData(clearFailure: Boolean, clearSelectedInternalDocumentTypes: Boolean) {
        LogUtils.i(TAG, "Clear data")

        if (clearSelectedInternalDocumentTypes) {
            selectedInternalDocumentTypes = null
        }

        lastPageType = null

        // NFC-only flows supply document info and access key up front, so these are reloaded from
        // the flow rather than cleared.
        val currentFlow = flow
        if (currentFlow is NFCOnlyFlowInterface) {
            documentInfo = currentFlow.documentInfo
            nfcAccessKey = currentFlow.nfcAccessKey
        } else {
            documentInfo = null
            nfcAccessKey = null
        }

        // This must follow the access-key restore above, since the NFC-only branch fails
        // checkNotNull without a key.
        resetInternalDocumentTypes()

        restoreReadIDSessionState(true)

        isManualInputUsed = false
        shouldPreventRemoveDocumentDialog = false
        isQRCodeRequired = false
        isFallbackRequired = false
        results.clear()

        if (clearFailure) {
            failure = null
        }
    }

    fun resetInternalDocumentTypes() {
        val currentSelectedInternalDocumentTypes = selectedInternalDocumentTypes
        val currentFlow = flow

        // Depending on flow and any selected internal document types, we need to set the internal document types.
        if (currentSelectedInternalDocumentTypes != null) {
            // The selection list object itself is assigned, so the in-place setters below also
            // modify selectedInternalDocumentTypes.
            internalDocumentTypes = currentSelectedInternalDocumentTypes
        } else if (currentFlow != null) {
            // With no selection and no flow, the current list is left unchanged.
            when (currentFlow) {
                is DocumentTypeFlowInterface -> {
                    internalDocumentTypes = InternalDocumentType.fromDocumentTypes(currentFlow.allowedDocumentTypes)
                        .toMutableList()
                }

                is VIZOnlyOnePageFlowInterface -> {
                    internalDocumentTypes = InternalDocumentType.fromPageTypes(currentFlow.allowedPageTypes)
                        .toMutableList()
                }

                is NFCOnlyFlowInterface -> {
                    val currentNFCAccessKey = nfcAccessKey
                    checkNotNull(currentNFCAccessKey) {
                        "NFC access key is not set!"
                    }
                    setInternalDocumentType(
                        InternalDocumentType.fromDocumentType(currentNFCAccessKey.documentType)
                    )
                }

                else -> error("Unexpected flow: ${currentFlow::class.java.simpleName}")
            }
        }
    }

    /**
     * Example: with stack [A,B,C], removeLast leaves [A,B]; true restores A and trims to [A],
     * while false restores B and keeps [A,B]. With only [A], the pop empties the stack and nothing
     * is restored.
     */
    fun restoreReadIDSessionState(resetToFirstState: Boolean) {
        if (readIDSessionStates.isNotEmpty()) {
            readIDSessionStates.removeLast()
        }

        if (readIDSessionStates.isNotEmpty()) {
            val currentReadIDSessionState = readIDSessionStates[
                if (resetToFirstState) {
                    0
                } else {
                    readIDSessionStates.size - 1
                }
            ]

            // If no session is set, the stack is still trimmed.
            readIDSession?.restoreState(currentReadIDSessionState)

            if (resetToFirstState) {
                readIDSessionStates.clear()
                readIDSessionStates.add(currentReadIDSessionState)
            }
        }
    }

    fun saveReadIDSessionState() {
        readIDSession?.let {
            readIDSessionStates.add(it.saveState())
        }
    }

    fun setInternalDocumentType(internalDocumentType: InternalDocumentType) {
        internalDocumentTypes.clear()
        internalDocumentTypes.add(internalDocumentType)
    }

    fun setInternalDocumentTypes(internalDocumentTypes: List<InternalDocumentType>) {
        this.internalDocumentTypes.clear()
        internalDocumentTypes.forEach {
            this.internalDocumentTypes.add(it)
        }
    }

    fun setReadIDSession(session: ReadIDSession?) {
        readIDSession = session
        val currentFlow = flow

        // A null session empties the stack, and the save below then does nothing.
        if (session == null) {
            clearReadIDSessionStates()
        } else if (currentFlow?.opaqueID != null) {
                readIDSession?.setOpaqueId(currentFlow.opaqueID)
        }

        // This pushes the session's initial state after the opaque ID is applied, so restoring to
        // the first state keeps that ID.
        saveReadIDSessionState()
    }

    fun <T : BaseResult> setResult(result: T) {
        // Matching is by exact runtime class, so a new result replaces an older one of the same
        // class.
        results.removeAll {
            it::class.java == result::class.java
        }
        results.add(result)
    }

    fun setSelectedInternalDocumentTypes(selectedInternalDocumentTypes: List<InternalDocumentType?>?) {
        if (selectedInternalDocumentTypes != null) {
            // Null entries are dropped. A list of only nulls becomes an empty selection, which
            // still overrides the flow in resetInternalDocumentTypes.
            this.selectedInternalDocumentTypes = selectedInternalDocumentTypes.filterNotNull().toMutableList()
        } else {
            this.selectedInternalDocumentTypes = null
        }
    }

    private const val TAG = "ReadIDData"
}
