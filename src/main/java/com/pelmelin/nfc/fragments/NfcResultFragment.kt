/*
 * Shows the NFC result screen as a pager. After the view is created it sets up the buttons, title
 * and pages from the view model and observes its navigation. Button presses go to that view
 * model's navigation methods. The tracking hooks log NFC-specific start and finish events before
 * calling the base hooks.
 */
package com.pelmelin.nfc.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.pelmelin.core.events.NFCResultFinished
import com.pelmelin.core.events.NFCResultStarted
import com.pelmelin.core.fragments.BasePagerFragment
import com.pelmelin.core.results.Screen
import com.pelmelin.nfc.R
import com.pelmelin.nfc.viewmodels.NfcResultPagesViewModel

class NfcResultFragment : BasePagerFragment() {

    override fun getScreen(): Screen = Screen.NFC_RESULT
    /**
     * Page index 1 reports as the security result, and any other index reports as the data result.
     */
    override fun getScreenName(): String = if (currentItem == 1) "nfc_security_result" else "nfc_data_result"
    /**
     * The viewModels() delegate scopes this to the fragment, so the title and pages outlive
     * configuration changes.
     */
    private val viewModel: NfcResultPagesViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view, R.string.readid_nfc_result_primary_button, 0)
        setTitle(titleResId = viewModel.titleResId)
        setPages(pages = viewModel.pages)

        observeNavigation(viewModel)
    }

    override fun primaryButtonPressed() {
        viewModel.navigateToFinish()
    }

    override fun backButtonPressed() {
        viewModel.navigateBack()
    }

    /**
     * Each tracking override logs its NFC event first and then calls the base hook.
     */
    override fun trackFragmentStartedEvent() {
        trackEvent(NFCResultStarted())

        super.trackFragmentStartedEvent()
    }

    /**
     * Button success and plain success both report "succeeded".
     */
    override fun trackFragmentButtonSucceededEvent() {
        trackEvent(NFCResultFinished(result = "succeeded"))

        super.trackFragmentButtonSucceededEvent()
    }

    override fun trackFragmentSucceededEvent() {
        trackEvent(NFCResultFinished(result = "succeeded"))

        super.trackFragmentSucceededEvent()
    }

    override fun trackFragmentPausedEvent() {
        trackEvent(NFCResultFinished(result = "paused"))

        super.trackFragmentPausedEvent()
    }

    override fun trackFragmentCancelledEvent() {
        trackEvent(NFCResultFinished(result = "cancelled"))

        super.trackFragmentCancelledEvent()
    }

    /**
     * Runs on every resume before super.onResume, so returning to this screen logs the start event
     * again.
     */
    override fun onResume() {
        trackFragmentStartedEvent()
        super.onResume()
    }
}
