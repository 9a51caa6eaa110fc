/*
 * Shows the NFC data result page under the tracking name "nfc_data_result". Once the view exists,
 * each item list the view model emits is handed to the base class for display.
 */
package com.pelmelin.nfc.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.pelmelin.core.fragments.BaseResultPageFragment
import com.pelmelin.core.resultpage.model.ResultPageItem
import com.pelmelin.nfc.viewmodels.ResultPageViewModel

internal class NfcDataResultFragment : BaseResultPageFragment() {

    private val viewModel by viewModels<ResultPageViewModel>()

    override fun getScreenName(): String {
        return "nfc_data_result"
    }

    override fun onResume() {
        // The tracking event is sent on every resume, before the base class resumes.
        trackFragmentStartedEvent()
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so updates stop when the view is destroyed and the observer
        // is registered again when the view is recreated.
        viewModel.items.observe(viewLifecycleOwner) { applyResults(it)}
    }

    private fun applyResults(list: List<ResultPageItem>) {
        setResultData(list)
    }
}
