/*
 * Thin wrapper over ReflectionUtils that looks up the fragment class for a VIZ or NFC type, with
 * one overload per type.
 */
package com.pelmelin.core.repositories

import com.pelmelin.core.fragments.BaseFragment
import com.pelmelin.core.utils.ReflectionUtils

internal class FragmentClassRepository {
    fun getFragmentClass(type: ReflectionUtils.VIZ): Class<out BaseFragment?> {
        return ReflectionUtils.getFragmentClass(type)
    }

    fun getFragmentClass(type: ReflectionUtils.NFC): Class<out BaseFragment?> {
        return ReflectionUtils.getFragmentClass(type)
    }
}
