package com.wellenix.mjcs.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared Preferences extension functions
 */
internal object PreferenceHelper {

    /**
     * Returns shared preference
     *
     * @param [context] `Context`, used to fetch shared preference.
     * @return [SharedPreferences] object.
     */
    fun defaultPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("mjcs_preferences", Context.MODE_PRIVATE)

    /**
     * Changes are committed with apply(), which writes to disk asynchronously, so a read right
     * after still sees the new value in memory.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        edit().apply { operation(this) }.apply()
    }

    /**
     * Extension Function to save the key value pair.
     * This method extends `SharedPreferences` by allowing you to save `String`, `Int`, `Boolean`,
     * `Float` or `Long` values by specifying a key name and value, similar to
     * [SharedPreferences][android.content.SharedPreferences] and [SharedPreferences.Editor][android.content.SharedPreferences.Editor].
     *
     * @param [key] Key, used to save the value in Shared Preference.
     * @param [value] Value to save; any other type throws `UnsupportedOperationException`.
     */
    operator fun SharedPreferences.set(key: String, value: Any?) {
        // A null value matches String? first, so set(key, null) stores a null string rather than
        // throwing.
        when (value) {
            is String? -> edit { it.putString(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Long -> edit { it.putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Extension Function to fetch value for provided key.
     * This method extends `SharedPreferences` by allowing you to receive `String`, `Int`, `Boolean`,
     * `Float` or `Long` values by specifying a key name, similar to [SharedPreferences][android.content.SharedPreferences]
     *
     * @param [key Key][String], used to fetch the value from Shared Preference.
     * @param [defaultVal value][Object], used to return default value from Shared Preference,
     * if key is not exist.
     */
    inline operator fun <reified T : Any> SharedPreferences.get(
        key: String,
        defaultVal: T? = null,
    ): T? {
        // The type is chosen from the reified T, not from defaultVal; with no default, missing
        // numeric keys read as -1 and missing Booleans as false.
        return when (T::class) {
            // A missing String key with no default returns null.
            String::class -> getString(key, defaultVal as? String) as T?
            Int::class -> getInt(key, defaultVal as? Int ?: -1) as T?
            Boolean::class -> getBoolean(key, defaultVal as? Boolean ?: false) as T?
            Float::class -> getFloat(key, defaultVal as? Float ?: -1f) as T?
            Long::class -> getLong(key, defaultVal as? Long ?: -1) as T?
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
