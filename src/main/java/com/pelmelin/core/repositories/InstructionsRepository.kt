/*
 * Decides per document type whether the VIZ or NFC instructions must be shown, and records in
 * private shared preferences when the user has understood them. Each public pair builds its key
 * from a fixed prefix plus the document type. This keeps the NFC and VIZ flags, and the flags for
 * each document type, stored apart.
 */
package com.pelmelin.core.repositories

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.flows.base.Flow

/**
 * Keeps track of whether or not a user has already understood the VIZ and NFC instructions,
 * per document type.
 */
internal class InstructionsRepository(context: Context) {

    private val sharedPreferences: SharedPreferences = context
        .getSharedPreferences("high_level_preferences", Context.MODE_PRIVATE)

    private fun hasUserUnderstoodInstructions(preferencesKey: String): Boolean {
        return sharedPreferences.getBoolean(preferencesKey, false)
    }

    private fun storeUserUnderstoodInstructions(preferencesKey: String) {
        // The core-ktx edit block applies the change asynchronously by default; this class only
        // ever sets the flag to true and never clears it.
        sharedPreferences.edit {
            putBoolean(preferencesKey, true)
        }
    }

    private fun getNfcPreferencesKey(internalDocumentType: InternalDocumentType): String {
        return "$PREFERENCES_NFC_KEY$internalDocumentType"
    }

    private fun getVizPreferencesKey(internalDocumentType: InternalDocumentType): String {
        return "$PREFERENCES_VIZ_KEY$internalDocumentType"
    }

    private fun shouldShowInstructions(flow: Flow, preferencesKey: String): Boolean {
        // A play count of 0 never shows instructions. Otherwise they always show, unless the flow
        // asks for first use only; in that case they show until the matching mark call stores the
        // flag.
        return flow.instructionsPlayCount != 0 &&
            (!flow.shouldOnlyShowInstructionsOnFirstUse || !hasUserUnderstoodInstructions(
                preferencesKey
            ))
    }

    fun shouldShowNfcInstructions(flow: Flow, internalDocumentType: InternalDocumentType): Boolean {
        return shouldShowInstructions(flow, getNfcPreferencesKey(internalDocumentType))
    }

    fun shouldShowVizInstructions(flow: Flow, internalDocumentType: InternalDocumentType): Boolean {
        return shouldShowInstructions(flow, getVizPreferencesKey(internalDocumentType))
    }

    fun markNfcInstructionsUnderstood(internalDocumentType: InternalDocumentType) {
        storeUserUnderstoodInstructions(getNfcPreferencesKey(internalDocumentType))
    }

    fun markVizInstructionsUnderstood(internalDocumentType: InternalDocumentType) {
        storeUserUnderstoodInstructions(getVizPreferencesKey(internalDocumentType))
    }

    companion object {
        private const val PREFERENCES_NFC_KEY = "preferences_nfc_key_"
        private const val PREFERENCES_VIZ_KEY = "preferences_viz_key_"
    }
}
