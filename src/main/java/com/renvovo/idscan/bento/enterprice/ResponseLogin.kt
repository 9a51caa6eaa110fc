package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of idscanenterprisesvc/token: the token that the later calls send.
 */
class ResponseLogin(
    @Expose @SerializedName("access_token") var token: String? = null
)
