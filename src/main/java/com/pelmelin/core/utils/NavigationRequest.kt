/*
 * Sealed hierarchy of navigation requests: cancel with a failure reason, go forward or back to a
 * given fragment class, or report a session error.
 */
package com.pelmelin.core.utils

import androidx.fragment.app.Fragment
import com.pelmelin.core.results.FailureReason

sealed class NavigationRequest {
    class CancelWithFailure(val reason: FailureReason, val clearData: Boolean = true, val nfcAttempts: Int = 0) : NavigationRequest()
    class NextToFragment(val fragmentClass: Class<out Fragment>) : NavigationRequest()
    class BackToFragment(val fragmentClass: Class<out Fragment>, val nfcAttempts: Int = 0) : NavigationRequest()
    /**
     * Carries a retry callback together with the failed SessionError and its exception.
     */
    class ErrorOnSession(val sessionError: SessionError, val exception: Exception, val retryCallback: () -> Unit, val nfcAttempts: Int = 0) : NavigationRequest()
}
