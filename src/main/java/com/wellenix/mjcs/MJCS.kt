package com.wellenix.mjcs

import android.util.Log

/**
 * Entry point of the capture SDK. So far it holds the debug log that the smart-capture performer
 * writes to; init and configuration come with the journey.
 */
object MJCS {

    @JvmStatic
    fun logD(tag: String, message: String) {
        Log.d(tag, message)
    }
}
