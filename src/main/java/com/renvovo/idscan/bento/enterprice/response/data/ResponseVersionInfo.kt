package com.renvovo.idscan.bento.enterprice.response.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of versioninfo/get.
 */
class ResponseVersionInfo(
    @Expose @SerializedName("Version") var version: String? = null,
    @Expose @SerializedName("ApiVersion") var apiVersion: String? = null
)
