package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An image the server returns with an upload when images were asked for (ReturnImages YES).
 */
class EntryImages(
    @Expose @SerializedName("Name") var name: String? = null,
    @Expose @SerializedName("Data") var data: String? = null
)
