/*
 * Reads NFC tuning options from the app's default shared preferences and returns built-in defaults
 * for keys that have never been written.
 */
package com.pelmelin.nfc.utils

import android.content.Context
import androidx.preference.PreferenceManager

public class NFCSettings(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    public fun getExtendedLengthMaxBufferBlockSize(): Int {
        // Returns 0 when the key is unset. A stored value of a different type makes getInt throw.
        return preferences.getInt("integer_setting_extended_length_max_buffer_block_size", 0)
    }

    public fun getMinimumIsoDepTimeout(): Int {
        return preferences.getInt("integer_setting_minimum_iso_dep_timeout", 30000)
    }

    public fun isAaEnabled(): Boolean {
        return preferences.getBoolean("boolean_setting_aa_enabled", true)
    }

    public fun isEacCaEnabled(): Boolean {
        return preferences.getBoolean("boolean_setting_eac_ca_enabled", true)
    }

}
