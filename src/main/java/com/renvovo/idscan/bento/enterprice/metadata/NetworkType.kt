package com.renvovo.idscan.bento.enterprice.metadata

/**
 * The kind of network the device is on, sent as the connectivity metadata value.
 */
enum class NetworkType {
    /**
     * The underscores are there because a Kotlin identifier cannot start with a digit.
     */
    _2G, _3G, _4G, _5G, WIFI, NONE
}
