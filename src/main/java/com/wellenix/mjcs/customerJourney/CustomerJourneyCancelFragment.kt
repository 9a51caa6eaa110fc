/*
 * Base fragment for a cancel step in the customer journey. A back press is routed to close(). Both
 * close() and cancelJourney() pop the activity's back stack and post a fragment result under one
 * request key, with a boolean that is true for a cancelled journey and false for a dismissed one.
 * Subclasses supply TAG.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

abstract class CustomerJourneyCancelFragment : Fragment(), WindowUiConfigProvider {

    abstract val TAG: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callback is bound to viewLifecycleOwner, so it is removed when the view is destroyed
        // and never fires on a stale view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            close()
        }
    }

    /**
     * Pops this fragment and reports the journey as cancelled.
     */
    open fun cancelJourney() {
        requireActivity().supportFragmentManager.popBackStack()
        setFragmentResult(KEY_CUSTOMER_JOURNEY_CANCEL_REQUEST, bundleOf(KEY_CUSTOMER_JOURNEY_CANCEL_RESULT to true))
    }

    open fun close() {
        requireActivity().supportFragmentManager.popBackStack()
        setFragmentResult(KEY_CUSTOMER_JOURNEY_CANCEL_REQUEST, bundleOf(KEY_CUSTOMER_JOURNEY_CANCEL_RESULT to false))
    }

    companion object {
        const val KEY_CUSTOMER_JOURNEY_CANCEL_REQUEST = "key.cancel.request"
        const val KEY_CUSTOMER_JOURNEY_CANCEL_RESULT = "key.cancel.result"
    }
}
