package com.renvovo.idscan.bento.enterprice.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of nfc/skip: why the chip of the journey's document was not read.
 */
class SkipNfc(
    @Expose @SerializedName("journeyId") val journeyId: String,
    @Expose @SerializedName("reason") val reason: String
)
