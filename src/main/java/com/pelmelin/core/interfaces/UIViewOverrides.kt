/*
 * Lets a caller supply its own header view for a given screen.
 */
package com.pelmelin.core.interfaces

import android.view.View
import android.view.ViewGroup

import com.pelmelin.core.results.Screen

interface UIViewOverrides {
    fun getHeaderOverride(parent: ViewGroup?, screen: Screen): View?
}
