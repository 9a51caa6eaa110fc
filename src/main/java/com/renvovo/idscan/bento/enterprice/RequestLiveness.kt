package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.wellenix.idfb.liveness.models.ActionResultState

/**
 * The result of an active liveness session, posted to journey/liveness/ as JSON or as multipart
 * parts. finalResult and livenessFailureReasonResult are the liveness engine's result and failure
 * reason values; placeHolder is sent as the "checksum" part.
 */
class RequestLiveness(
    @Expose @SerializedName("JourneyId") var journeyId: String? = null,
    @Expose @SerializedName("FinalResult") var finalResult: Int = 0,
    @Expose @SerializedName("FailureReasonResult") var livenessFailureReasonResult: Int = 0,
    @Expose @SerializedName("ActionDetails") var actionDetails: List<ActionResultState>? = null,
    @Expose @SerializedName("checksum") var placeHolder: String = ""
)
