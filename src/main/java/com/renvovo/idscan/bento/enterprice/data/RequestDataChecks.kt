package com.renvovo.idscan.bento.enterprice.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of datachecks/upload: the address the user typed for the journey's data checks.
 */
class RequestDataChecks(
    @Expose @SerializedName("JourneyId") val journeyId: String,
    @Expose @SerializedName("HouseNumber") val houseNumber: String,
    @Expose @SerializedName("Street") val street: String,
    @Expose @SerializedName("PostCode") val postCode: String,
    @Expose @SerializedName("Town") val town: String
)
