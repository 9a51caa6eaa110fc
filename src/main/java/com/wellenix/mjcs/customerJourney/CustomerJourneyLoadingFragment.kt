package com.wellenix.mjcs.customerJourney

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

/**
 * A screen shown while an upload runs. It is told of errors and answers with [retry] (upload
 * again) or [finish] (end the journey).
 */
abstract class CustomerJourneyLoadingFragment : Fragment(), WindowUiConfigProvider {

    abstract var TAG: String

    /**
     * For passive liveness, E is the server's liveness error; otherwise it is the error code.
     */
    abstract fun <E> onError(error: E)

    fun retry() {
        setFragmentResult(KEY_CUSTOMER_JOURNEY_LOADING_REQUEST, bundleOf(KEY_CUSTOMER_JOURNEY_LOADING_RETRY to true))
    }

    /**
     * After a refusal the step named by the refused answer runs. After any other error the journey
     * ends with that error.
     */
    fun finish() {
        setFragmentResult(KEY_CUSTOMER_JOURNEY_LOADING_REQUEST, bundleOf(KEY_CUSTOMER_JOURNEY_LOADING_RETRY to false))
    }

    companion object {
        const val KEY_CUSTOMER_JOURNEY_LOADING_REQUEST = "key.loading.request"
        const val KEY_CUSTOMER_JOURNEY_LOADING_RETRY = "key.loading.retry"
    }
}
