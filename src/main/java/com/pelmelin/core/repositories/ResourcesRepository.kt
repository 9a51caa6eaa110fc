/*
 * Looks up strings by resource id through the held Context.
 */
package com.pelmelin.core.repositories

import android.content.Context

internal class ResourcesRepository(private val context: Context) {

    fun getString(stringId: Int): String {
        return context.getString(stringId)
    }
}
