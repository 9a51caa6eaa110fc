/*
 * Shows one security page of the NFC result pager, filling the base result list from its view
 * model's items.
 */
package com.pelmelin.nfc.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.pelmelin.core.fragments.BaseResultPageFragment
import com.pelmelin.nfc.viewmodels.NfcSecurityResultViewModel

internal class NfcResultPageFragment : BaseResultPageFragment() {

    override fun getScreenName(): String = "nfc_security_result"
    private val viewModel: NfcSecurityResultViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, even if the
        // fragment stays alive.
        viewModel.items.observe(viewLifecycleOwner) { items -> setResultData(items) }
    }

    /**
     * The start event is logged on every resume, before super.onResume.
     */
    override fun onResume() {
        trackFragmentStartedEvent()
        super.onResume()
    }

}
