package com.wellenix.mjcs.customerJourney

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

/**
 * A screen the navigator puts before a step; the step runs once the screen calls [proceed].
 */
abstract class CustomerJourneyFragment : Fragment(), WindowUiConfigProvider {

    abstract val TAG: String

    /**
     * The activity then tells the journey to remove this screen and run the step. An override that
     * skips super leaves the step waiting.
     */
    open fun proceed() {
        setFragmentResult(KEY_CUSTOMER_JOURNEY_FRAGMENT_REQUEST, bundleOf())
    }

    companion object {
        const val KEY_CUSTOMER_JOURNEY_FRAGMENT_REQUEST = "key.fragment.request"
    }
}
