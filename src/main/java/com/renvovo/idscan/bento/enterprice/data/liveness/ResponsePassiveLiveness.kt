/*
 * Gson model of the passive liveness answer. toResponseUpload maps it onto ResponseUpload, the
 * answer type that OnDocumentSubmittedListener receives.
 */
package com.renvovo.idscan.bento.enterprice.data.liveness

import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of liveness/performLiveness/: the journey's state after the check and, when the selfie
 * could not be judged, the reason in Error.
 */
class ResponsePassiveLiveness(
    @Expose @SerializedName("PersonEntryId") var personEntryId: String? = null,
    @Expose @SerializedName("CurrentResult") var currentResult: String? = null,
    @Expose @SerializedName("RequiredAction") var requiredAction: String? = null,
    @Expose @SerializedName("EntryData") var entryData: Map<String, String>? = null,
    @Expose @SerializedName("IsFinished") var isFinished: Boolean = false,
    @Expose @SerializedName("HasError") var hasError: Boolean = false,
    @Expose @SerializedName("Error") var error: String? = null
) {
    /**
     * A missing RequiredAction becomes the package's UNKNOWN constant. Error is matched by enum
     * name, so null or an unknown name gives PassiveLivenessError.UNKNOWN. hasError and isFinished
     * pass through as they are and stay false when Gson leaves them at their defaults.
     */
    fun toResponseUpload(): ResponseUpload = ResponseUpload(
        currentResult = currentResult,
        entryData = entryData,
        isHasError = hasError,
        isFinished = isFinished,
        requiredAction = requiredAction ?: com.renvovo.idscan.bento.enterprice.UNKNOWN,
        personEntryId = personEntryId,
        passiveLivenessError = PassiveLivenessError.getEnumByString(error)
    )
}
