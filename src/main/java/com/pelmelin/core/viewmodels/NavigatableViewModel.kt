/*
 * Gives view models a one-shot navigation channel: subclasses post through navigateTo, observers
 * watch navigation, and marking a request handled resets it.
 */
package com.pelmelin.core.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.pelmelin.core.utils.NavigationRequest

open class NavigatableViewModel : ViewModel() {

    private val _navigation = MutableLiveData<NavigationRequest>()
    val navigation: LiveData<NavigationRequest> = _navigation

    fun markNavigationRequestHandled() {
        // Observers then receive null, which they must ignore so the same request is not acted on
        // twice.
        _navigation.value = null
    }

    protected fun navigateTo(navigationRequest: NavigationRequest) {
        _navigation.value = navigationRequest
    }

}
