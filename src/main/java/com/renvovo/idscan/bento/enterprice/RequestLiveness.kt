package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The result of an active liveness session, posted to journey/liveness/ as JSON or as multipart
 * parts. finalResult and livenessFailureReasonResult are the liveness engine's result and failure
 * reason values; placeHolder is sent as the "checksum" part.
 */
class RequestLiveness(
    @Expose @SerializedName("JourneyId") var journeyId: String? = null,
    @Expose @SerializedName("FinalResult") var finalResult: Int = 0,
    @Expose @SerializedName("FailureReasonResult") var livenessFailureReasonResult: Int = 0,
    @Expose @SerializedName("ActionDetails") var actionDetails: List<ActionDetail>? = null,
    @Expose @SerializedName("checksum") var placeHolder: String = ""
) {
    /**
     * One face action of the session: its name, its result value, when it ended (ms since the
     * start) and the frame taken for it. The frame is only sent in the multipart form.
     */
    class ActionDetail(
        @Expose @SerializedName("Action") val action: String,
        @Expose @SerializedName("Result") val result: Int,
        @Expose @SerializedName("TimeSinceStart") val timeSinceStart: Int,
        val image: Bitmap? = null
    )
}
