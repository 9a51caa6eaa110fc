package com.wellenix.mjcs

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the SDK's screens: reads the settings its starter put in the intent, falling back to the
 * given default when an extra is missing.
 */
abstract class MJCSActivity : AppCompatActivity() {

    /**
     * With no extras at all, or no value under the key, the default is returned.
     */
    protected fun getBoolean(key: String, default: Boolean): Boolean =
        intent.extras?.getBoolean(key, default) ?: default

    protected fun getInt(key: String, default: Int): Int =
        intent.extras?.getInt(key, default) ?: default

    protected fun getString(key: String, default: String): String =
        intent.extras?.getString(key, default) ?: default
}
