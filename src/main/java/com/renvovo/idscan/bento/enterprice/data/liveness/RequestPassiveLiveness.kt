package com.renvovo.idscan.bento.enterprice.data.liveness

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of liveness/performLiveness/: the journey and its selfie as Base64 JPEG.
 */
class RequestPassiveLiveness(
    @Expose @SerializedName("journeyId") val journeyId: String,
    @Expose @SerializedName("image") val image: String
)
