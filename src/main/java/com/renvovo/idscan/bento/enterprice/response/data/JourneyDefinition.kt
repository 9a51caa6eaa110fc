package com.renvovo.idscan.bento.enterprice.response.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A journey definition offered by the server: the steps a journey made from it asks for are the
 * server's to decide.
 */
class JourneyDefinition(
    @Expose @SerializedName("JourneyDefinitionId") var journeyDefinitionId: String = "",
    @Expose @SerializedName("Name") var name: String? = null
)
