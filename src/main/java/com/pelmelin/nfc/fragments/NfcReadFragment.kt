/*
 * Drives the chip-reading screen of an NFC document flow, where a two-child view switcher shows
 * either an instruction animation (child 0) or a reading status view (child 1). NFCViewModel owns
 * the flow state. The fragment observes its uiState and animationState, switches children, and
 * renders ReadingState, WaitingState, ErrorState and ProcessStateNone into the status view. It
 * turns one-shot uiState fields into dialogs or a read start. onStart registers an NFC adapter
 * state receiver and starts the reader, and onStop undoes both. Timed steps run through
 * handler.postDelayed: the error view is held for ERROR_DELAY, and success is shown for
 * SUCCESS_DELAY (longer with accessibility) before the view model is told the read finished.
 */
package com.pelmelin.nfc.fragments

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.viewModels
import com.pelmelin.core.activities.BaseActivity
import com.pelmelin.core.animations.InstructionView
import com.pelmelin.core.components.AnimationView
import com.pelmelin.core.configuration.UIResources.ReadIDColor
import com.pelmelin.core.events.NFCAnimationFinished
import com.pelmelin.core.events.NFCAnimationStarted
import com.pelmelin.core.events.NFCDisabled
import com.pelmelin.core.events.NFCEnabled
import com.pelmelin.core.events.NFCFinished
import com.pelmelin.core.events.NFCProcessFinished
import com.pelmelin.core.events.NFCReadProcessFinished
import com.pelmelin.core.events.NFCSkipClicked
import com.pelmelin.core.events.NFCStarted
import com.pelmelin.core.fragments.RotatableFragment
import com.pelmelin.core.fragments.ScreenFragment
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen
import com.pelmelin.core.utils.ColorUtils
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.NfcUtils
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R
import com.pelmelin.nfc.animations.NfcAnimationView
import com.pelmelin.nfc.databinding.NfcFragmentBinding
import com.pelmelin.nfc.viewmodels.NFCViewModel
import com.pelmelin.nfc.viewmodels.NFCViewModel.ChipSupportError
import com.pelmelin.nfc.viewmodels.NFCViewModel.ProcessState
import nl.galtatia.nfcjmrtd.MRTDReadRequest

/**
 * Handles configuration changes itself in onConfigurationChanged by rebuilding both switcher
 * children and replaying the current animation data.
 */
internal class NfcReadFragment : ScreenFragment(), RotatableFragment {
    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that window.
     */
    private var binding: NfcFragmentBinding? = null

    /**
     * Created on the first initViews call and reused by later ones, so every re-init hands the
     * same instance to the animation view; cleared in onDestroyView.
     */
    private var instructionView: InstructionView<NFCAnimationViewData>? = null
    private val viewModel: NFCViewModel by viewModels()

    /**
     * Mirrors the switcher index (CHILD_ANIMATION or CHILD_NFC), except while initChildViews swaps
     * it temporarily; saved in onSaveInstanceState and drives screen naming and event tracking.
     */
    private var displayedChild: Int = 0
    /**
     * Set by claimRetryDelay and cleared by a runnable posted SUCCESS_RETRY_DELAY later.
     */
    private var retryPending: Boolean = false
    /**
     * Holds the receiver only while it is registered; null otherwise.
     */
    private var stateReceiver: BroadcastReceiver? = null
    /**
     * Makes trackCancellation report at most once per fragment instance.
     */
    private var cancelReported: Boolean = false
    /**
     * Set once the user picks "try anyway" on the chip support dialog and then passed to every
     * later retryRead call; nothing here resets it.
     */
    private var keepTryingRequested: Boolean = false
    /**
     * While true, ReadingState updates are ignored so they cannot overwrite a visible error or
     * success view; cleared by the error-delay runnable and in onStop.
     */
    private var errorShowing: Boolean = false

    private fun getBinding(): NfcFragmentBinding = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = NfcFragmentBinding.inflate(inflater, container, false)

        // The saved child is pushed into the view model first, so the uiState read below already
        // reflects the restored screen.
        savedInstanceState?.let {
            viewModel.onScreenChanged(it.getInt(SAVED_INSTANCE_KEY_DISPLAYED_CHILD))
        }

        // Falls back to the animation child when uiState has no value yet.
        displayedChild = viewModel.uiState.value?.nfcScreen?.index ?: CHILD_ANIMATION

        val rootView = getBinding().root
        initViews(rootView, 0, 0)

        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both observers are bound to the view lifecycle, so they stop delivering once
        // onDestroyView runs.
        viewModel.animationState.observe(viewLifecycleOwner) { updateAnimations(it) }
        viewModel.uiState.observe(viewLifecycleOwner) { updateUi(it) }
        observeNavigation(viewModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The animation is stopped while the binding still exists, because the binding is dropped
        // right after.
        getBinding().animation.animationView.stopAnimation()
        instructionView = null
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read back in onCreateView and handed to viewModel.onScreenChanged.
        outState.putInt(SAVED_INSTANCE_KEY_DISPLAYED_CHILD, displayedChild)
    }

    override fun onStart() {
        super.onStart()

        viewModel.enableRemoveDocumentPrevention()
        registerStateReceiver()

        // Views are re-initialised on each start, so colours, listeners and child selection are
        // reapplied after the fragment returns.
        view?.let { initViews(it, 0, 0) }

        // Either shows the NFC-disabled dialog or asks the view model to retry the read.
        startReader()
    }

    override fun onStop() {
        super.onStop()

        unregisterStateReceiver()
        stopReader()

        // Reset so a ReadingState can render right away on the next start, even if a posted
        // error-delay runnable has not fired yet.
        errorShowing = false
    }

    override fun onPause() {
        super.onPause()

        // Animation and carousel stay stopped until updateAnimations or navigateToChild turns them
        // on again.
        showAnimation(false)
        showCarousel(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebuilds the children, resets the animation and carousel, then replays the current
        // animation data, which ends with showAnimation(true) and showCarousel(true).
        initChildViews()
        getBinding().animation.animationView.stopAnimation()
        getBinding().nfcFragment.instructionCarousel.clearAdapter()
        updateAnimations(viewModel.animationState.value)
    }

    override fun getScreen(): Screen {
        // Any child other than CHILD_ANIMATION maps to NFC_READ.
        return when (displayedChild) {
            CHILD_ANIMATION -> Screen.NFC_ANIMATION
            else -> Screen.NFC_READ
        }
    }

    override fun getScreenName(): String {
        // Checks run in order. For example, displayedChild 1 with no read in progress and
        // attemptCount 2 gives "nfc_help", and the same state with attemptCount 0 gives
        // "nfc_start".
        return when {
            displayedChild == CHILD_ANIMATION -> SCREEN_NAME_NFC_ANIMATION
            viewModel.isReadInProgress -> SCREEN_NAME_NFC_READING
            viewModel.attemptCount != 0 -> SCREEN_NAME_NFC_HELP
            else -> SCREEN_NAME_NFC_START
        }
    }

    override fun primaryButtonPressed() {
        // The button ends the animation with false, while the animation view's own finish listener
        // passes true.
        viewModel.onAnimationFinished(false)
    }

    override fun backButtonPressed() {
        viewModel.onBackPressed()
    }

    override fun showProgress(show: Boolean) {
        super.showProgress(show)

        // Guards against calls from the base class while no view exists.
        if (binding != null) {
            getBinding().nfcFragment.progressBar.pbWaitProgress.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun trackFragmentCancelledEvent() {
        // NFCProcessFinished is also tracked when the animation child is shown or when
        // instructions are not shown.
        trackCancellation(displayedChild == CHILD_ANIMATION || !viewModel.showInstructions)
    }

    override fun trackFragmentPausedEvent() {
        // The pause event names whichever child is currently displayed.
        if (displayedChild == CHILD_ANIMATION) {
            trackEvent(NFCAnimationFinished("paused"))
        } else {
            trackEvent(NFCFinished("paused"))
        }
        super.trackFragmentPausedEvent()
    }

    override fun trackFragmentStartedEvent() {
        if (displayedChild == CHILD_ANIMATION) {
            trackEvent(NFCAnimationStarted())
        } else {
            trackEvent(NFCStarted())
        }
        super.trackFragmentStartedEvent()
    }

    // Initializes both switcher children; displayedChild is switched temporarily so the base class
    // resolves the screen of the child being initialized.
    private fun initChildViews() {
        val currentDisplayedChild = displayedChild

        displayedChild = CHILD_NFC
        // Calls the base implementation, not this class's override, so initViews and
        // initChildViews do not recurse.
        super.initViews(getBinding().switcher.getChildAt(displayedChild), 0, 0)
        // The title is set while displayedChild is CHILD_NFC, so it applies to the reading child.
        setTitle(R.string.readid_nfc_read_title)

        displayedChild = CHILD_ANIMATION
        super.initViews(getBinding().switcher.getChildAt(displayedChild), R.string.readid_nfc_animation_primary_button, 0)

        // Restores the real child after both children are initialised.
        displayedChild = currentDisplayedChild
    }

    override fun initViews(rootView: View, primaryButtonTextId: Int, secondaryButtonTextId: Int) {
        // Does nothing when the fragment has no context.
        val activity = context ?: return

        getBinding().animation.animationView.apply {
            setTitle(R.string.readid_read_chip)
            setText(0)
            val currentInstructionView = this@NfcReadFragment.instructionView
                ?: NfcAnimationView(activity).also { this@NfcReadFragment.instructionView = it }

            setInstructionView(currentInstructionView)
            // The animation plays as many times as the flow's instructionsPlayCount asks.
            setPlayCount(viewModel.instructionsPlayCount)
            setListener(object : AnimationView.Listener {
                // The automatic end of the animation reports true to the view model.
                override fun onAnimationFinished() = viewModel.onAnimationFinished(true)
            })
        }

        // Gives each switcher child its base setup, and the animation child its primary button
        // text.
        initChildViews()

        val uiResources = viewModel.uiResources

        // Text, loading, success and error colours all come from the flow's uiResources and are
        // applied as SRC_IN tints.
        getBinding().nfcFragment.tvInstruction.setTextColor(uiResources.get(activity, ReadIDColor.TEXT_COLOR))
        getBinding().nfcFragment.pbProgress.indeterminateDrawable.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                uiResources.get(activity, ReadIDColor.LOADING_COLOR),
                BlendModeCompat.SRC_IN
            )
        getBinding().nfcFragment.pbProgress.progressDrawable.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                uiResources.get(activity, ReadIDColor.LOADING_COLOR),
                BlendModeCompat.SRC_IN
            )
        getBinding().nfcFragment.tvProgress.setTextColor(uiResources.get(activity, ReadIDColor.TEXT_COLOR))
        getBinding().nfcFragment.ivSuccess.drawable.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                uiResources.get(activity, ReadIDColor.SUCCESS_COLOR),
                BlendModeCompat.SRC_IN
            )
        getBinding().nfcFragment.tvError.apply {
            setTextColor(uiResources.get(activity, ReadIDColor.TEXT_COLOR))
            // Index 1 of compoundDrawablesRelative is the top drawable, so the error icon above
            // the text gets ERROR_COLOR.
            compoundDrawablesRelative[1].colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                uiResources.get(activity, ReadIDColor.ERROR_COLOR),
                BlendModeCompat.SRC_IN
            )
        }
        getBinding().nfcFragment.tvSkipReading.apply {
            // The skip button gets a colour state list covering its normal, pressed and disabled
            // states.
            setTextColor(
                ColorUtils.getColorStateList(
                    activity,
                    uiResources,
                    ReadIDColor.SECONDARY_BUTTON_TEXT_COLOR,
                    ReadIDColor.SECONDARY_BUTTON_PRESSED_TEXT_COLOR,
                    ReadIDColor.SECONDARY_BUTTON_DISABLED_TEXT_COLOR
                )
            )
            // Skipping always goes through a confirmation dialog first.
            setOnClickListener { showSkipReadingDialog() }
        }

        // Initialisation switches children without a slide animation and without the
        // screen-started tracking that animated switches emit.
        navigateToChild(displayedChild, false)
    }

    private fun showAnimation(show: Boolean) {
        val animationView = getBinding().animation.animationView

        // Plays only when asked to and when the animation child is shown; any other call stops and
        // hides the view.
        if (show && displayedChild == CHILD_ANIMATION) {
            animationView.visibility = View.VISIBLE
            animationView.startAnimation()
        } else {
            animationView.stopAnimation()
            animationView.visibility = View.GONE
        }
    }

    private fun isCarouselEnabled(): Boolean {
        // Returns false for a null uiState or for any state other than ReadingState.
        val processState = viewModel.uiState.value?.processState as? ProcessState.ReadingState

        return processState?.showCarousel == true
    }

    private fun showCarousel(show: Boolean) {
        val carousel = getBinding().nfcFragment.instructionCarousel

        // All three conditions must hold; otherwise the adapter is cleared and the carousel
        // hidden.
        if (show && displayedChild == CHILD_NFC && isCarouselEnabled()) {
            carousel.visibility = View.VISIBLE
            carousel.attachAdapter()
        } else {
            carousel.clearAdapter()
            carousel.visibility = View.GONE
        }
    }

    private fun navigateToChild(index: Int, showNavigationAnimation: Boolean) {
        if (showNavigationAnimation) {
            // Moving to the animation child slides content in from the left; moving to the reading
            // child slides it in from the right.
            if (index == CHILD_ANIMATION) {
                getBinding().switcher.setInAnimation(context, R.anim.readid_slide_in_left)
                getBinding().switcher.setOutAnimation(context, R.anim.readid_slide_out_right)
            } else {
                getBinding().switcher.setInAnimation(context, R.anim.readid_slide_in_right)
                getBinding().switcher.setOutAnimation(context, R.anim.readid_slide_out_left)
            }
        } else {
            // Clearing both animations makes the following switch instant.
            getBinding().switcher.setInAnimation(null)
            getBinding().switcher.setOutAnimation(null)
        }

        val activity = getActivity()
        // An unanimated switch ignores navigation blocking. An animated switch also needs a
        // BaseActivity whose navigation is not blocked, so a blocked animated switch leaves
        // displayedChild unchanged.
        val shouldSwitch = getBinding().switcher.displayedChild != index &&
                (!showNavigationAnimation || (activity is BaseActivity && !activity.isNavigationBlocked()))

        if (shouldSwitch) {
            displayedChild = index
            getBinding().switcher.displayedChild = index

            if (showNavigationAnimation) {
                // Only animated switches count as a newly presented screen for tracking.
                trackScreenPresentedEvent()
                trackFragmentStartedEvent()
            }

            interruptAccessibilityServices()
        } else if (viewModel.isReadInProgress) {
            trackScreenPresentedEvent()
        }

        // These visibility updates run even when no switch happened. On the reading child the
        // carousel is left as it is and only the animation is stopped.
        if (index == CHILD_ANIMATION) {
            showCarousel(false)
            showAnimation(true)
        } else {
            showAnimation(false)
        }
    }

    private fun updateUi(uiState: NFCViewModel.UiState) {
        // The order is progress, navigation, process state, then one-shot fields. Each one-shot
        // field is reported as handled to the view model before it is acted on.
        showProgress(uiState.isLoading)

        // Navigation from view model state is always animated.
        if (uiState.nfcScreen.index != displayedChild) {
            navigateToChild(uiState.nfcScreen.index, true)
        }
        applyProcessState(uiState.processState)

        uiState.chipSupportError?.let { error ->
            viewModel.onChipSupportErrorShown()
            showChipSupportError(error)
        }

        uiState.readRequest?.let { readRequest ->
            viewModel.onReadRequestConsumed()
            startMrtdRead(readRequest)
        }

        uiState.nfcReadError?.let { error ->
            viewModel.onNfcReadErrorShown()
            when (error) {
                is NFCViewModel.NfcReadError.WrongDocumentError -> showWrongDocumentError()
                is NFCViewModel.NfcReadError.AccessControlError -> showAccessControlError(error)
            }
        }
    }

    private fun updateAnimations(animationData: NFCAnimationViewData?) {
        // With null data the animation and carousel keep their current content, but both are still
        // asked to show, subject to their own conditions.
        animationData?.let {
            instructionView?.initAnimation(it)

            getBinding().nfcFragment.instructionCarousel.bindData(it)
        }

        showAnimation(true)
        showCarousel(true)
    }

    private fun applyProcessState(processState: ProcessState) {
        when (processState) {
            is ProcessState.ReadingState -> if (!errorShowing) {
                updateNfcScreen(
                    showTitle = true,
                    instructionTextId = processState.instructionText,
                    showCarousel = processState.showCarousel,
                    showSkipButton = processState.allowSkipReading
                )
            }

            is ProcessState.WaitingState -> updateNfcScreen(
                showTitle = true,
                instructionTextId = processState.progressTextOrTotal,
                progressTextId = processState.progressText,
                showProgressBar = true,
                progressValue = processState.progress,
                progressTotal = processState.totalLength
            )

            is ProcessState.ErrorState -> {
                LogUtils.w(TAG, "Show NFC error")

                // Only an ErrorState arriving while the error text is hidden shows it. Repeated
                // ErrorStates are ignored, and so is the re-applied state after ERROR_DELAY if the
                // error text is still visible.
                if (getBinding().nfcFragment.tvError.visibility != View.VISIBLE) {
                    updateNfcScreen(
                        showSkipButton = processState.allowSkipReading,
                        showError = true
                    )

                    errorShowing = true
                    // After ERROR_DELAY the guard is lifted and the current state is rendered
                    // again, so a ReadingState can replace the error.
                    handler.postDelayed({
                        errorShowing = false
                        viewModel.uiState.value?.processState?.let(::applyProcessState)
                    }, ERROR_DELAY)
                    // Reading restarts immediately while the error stays visible.
                    startReader()
                }
            }

            is ProcessState.ProcessStateNone -> if (getBinding().nfcFragment.ivSuccess.visibility != View.VISIBLE) {
                if (!claimRetryDelay()) {
                    interruptAccessibilityServices()

                    updateNfcScreen(
                        showSuccess = true,
                        progressTextId = R.string.readid_chip_read
                    )

                    // Keeps ReadingState from replacing the success view until the view model
                    // finishes the read.
                    errorShowing = true
                    // For example, onReadFinished runs 1000 ms after success, or 2000 ms when an
                    // accessibility service is enabled.
                    val successDelay = if (isAccessibilityServiceEnabled()) SUCCESS_DELAY_ACCESSIBILITY else SUCCESS_DELAY
                    handler.postDelayed({ viewModel.onReadFinished() }, successDelay)
                }
            }
        }
    }

    /**
     * Omitted arguments default to hidden or zero, so each call describes the whole status view
     * and hides anything it does not mention.
     */
    private fun updateNfcScreen(
        showTitle: Boolean = false,
        instructionTextId: Int = 0,
        showCarousel: Boolean = false,
        showSkipButton: Boolean = false,
        showSuccess: Boolean = false,
        showError: Boolean = false,
        progressTextId: Int = 0,
        showProgressBar: Boolean = false,
        progressValue: Int = 0,
        progressTotal: Int = 0
    ) {
        getBinding().nfcFragment.tvTitle.visibility = if (showTitle) View.VISIBLE else View.GONE
        // A resource id of 0 means no instruction, and the text is cleared.
        if (instructionTextId == 0) {
            getBinding().nfcFragment.tvInstruction.text = null
        } else {
            getBinding().nfcFragment.tvInstruction.setText(instructionTextId)
        }
        showCarousel(showCarousel)
        getBinding().nfcFragment.tvSkipReading.visibility = if (showSkipButton) View.VISIBLE else View.GONE
        getBinding().nfcFragment.tvError.visibility = if (showError) View.VISIBLE else View.GONE
        getBinding().nfcFragment.ivSuccess.visibility = if (showSuccess) View.VISIBLE else View.GONE
        if (showSuccess) {
            (getBinding().nfcFragment.ivSuccess.drawable as? Animatable)?.start()
        }
        getBinding().nfcFragment.tvProgress.let {
            val showProgress = progressTextId != 0

            it.visibility = if (showProgress) View.VISIBLE else View.GONE
            // The text is replaced only when it differs from the resource string.
            if (showProgress && it.text != getString(progressTextId)) {
                it.setText(progressTextId)
            }
        }
        getBinding().nfcFragment.pbProgress.apply {
            // A total of 0 makes the bar indeterminate. For example, progress 30 with total 120
            // shows a determinate bar a quarter full.
            isIndeterminate = progressTotal == 0
            progress = progressValue
            max = progressTotal
            // A hidden bar uses INVISIBLE rather than GONE, so it keeps its space in the layout.
            visibility = if (showProgressBar) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun startMrtdRead(readRequest: MRTDReadRequest) {
        // Without an attached activity the read request is dropped.
        val activity = getActivity() ?: return

        viewModel.startNfcReading(activity, readRequest)
    }

    private fun showSkipReadingDialog() {
        // The positive button skips. The negative "keep trying" button has no listener here, so it
        // only closes the dialog.
        showDialog(
            getString(R.string.readid_skip_reading),
            getString(R.string.readid_confirm_skip_message),
            R.string.readid_skip,
            { _, _ ->
                skipReading()
            },
            negativeTextId = R.string.readid_keep_trying,
            cancelable = true
        )
    }

    private fun skipReading() {
        // Tracks the skip, stops the reader, hides the skip button, then reports the failure to
        // the view model.
        trackEvent(NFCSkipClicked())

        stopReader()
        getBinding().nfcFragment.tvSkipReading.visibility = View.GONE

        viewModel.onNfcFailed()
    }

    private fun showNfcNotEnabledError() {
        LogUtils.i(TAG, "Show NFC not enabled error")

        // Skipped when detached or when any dialog is already open, so repeated adapter broadcasts
        // do not stack dialogs.
        if (context == null || isDialogShowing()) {
            return
        }

        getBinding().nfcFragment.tvInstruction.text = null
        showAnimation(false)
        showCarousel(false)

        // Not cancelable, so the user must choose either settings or a cancel that ends the flow
        // with USER_CANCELLED.
        showDialog(
            getString(R.string.readid_nfc_not_enabled_title),
            getString(R.string.readid_nfc_not_enabled_message),
            R.string.readid_settings,
            { _, _ -> openNfcSettings(activity) },
            negativeTextId = R.string.readid_cancel,
            negativeListener = { _, _ ->
                trackFragmentCancelledEvent()

                cancelWithFailure(FailureReason.USER_CANCELLED)
            },
            cancelable = false
        )
    }

    private fun showChipSupportError(chipSupportError: ChipSupportError) {
        showAnimation(false)
        showCarousel(false)

        val titleResourceId: Int
        val messageResourceId: Int
        // NoChipError gets the no-chip texts; any other ChipSupportError gets the not-supported
        // texts.
        if (chipSupportError is ChipSupportError.NoChipError) {
            LogUtils.w(TAG, "No chip warning")

            titleResourceId = R.string.readid_no_chip_warning_title
            messageResourceId = R.string.readid_no_chip_warning_message
        } else {
            LogUtils.w(TAG, "Not supported document warning")

            titleResourceId = R.string.readid_not_supported_chip_warning_title
            messageResourceId = R.string.readid_not_supported_chip_warning_message
        }

        // The positive button either skips reading or cancels the flow, depending on
        // allowSkipReading.
        val positiveTextId = if (chipSupportError.allowSkipReading) R.string.readid_skip_reading else R.string.readid_cancel
        showDialog(
            getString(titleResourceId),
            getString(messageResourceId),
            positiveTextId,
            { _, _ ->
                if (chipSupportError.allowSkipReading) {
                    skipReading()
                } else {
                    cancelWithFailure(FailureReason.USER_CANCELLED)
                }
            },
            negativeTextId = R.string.readid_try_anyway,
            negativeListener = { _, _ ->
                keepTryingRequested = true

                view?.let { initViews(it, 0, 0) }
                startReader()
            },
            cancelable = false
        )
    }

    private fun showAccessControlError(accessControlError: NFCViewModel.NfcReadError.AccessControlError) {
        LogUtils.w(TAG, "Show access control error")

        // When skipping is allowed the dialog gets a third button for it; the final false makes it
        // non-cancelable.
        if (accessControlError.allowSkipReading) {
            showDialog(
                getString(R.string.readid_access_control_error_title),
                getString(R.string.readid_access_control_error_message),
                R.string.readid_repeat_scan,
                { _, _ ->
                    viewModel.restartVizFlow()
                },
                R.string.readid_cancel,
                { _, _ ->
                    viewModel.cancelRead()
                },
                R.string.readid_skip_reading,
                { _, _ ->
                    skipReading()
                },
                false
            )
        } else {
            showDialog(
                getString(R.string.readid_access_control_error_title),
                getString(R.string.readid_access_control_error_message),
                R.string.readid_repeat_scan,
                { _, _ ->
                    viewModel.restartVizFlow()
                },
                negativeTextId = R.string.readid_cancel,
                negativeListener = { _, _ ->
                    viewModel.cancelRead()
                },
                cancelable = false
            )
        }
    }

    private fun showWrongDocumentError() {
        LogUtils.w(TAG, "Show wrong document type error")

        // OK sends the user back to document selection; cancel ends the read.
        showDialog(
            getString(R.string.readid_wrong_document_selected_error_title),
            getString(R.string.readid_wrong_document_selected_error_message),
            R.string.readid_ok,
            { _, _ ->
                viewModel.restartWithDocumentSelection()
            },
            negativeTextId = R.string.readid_cancel,
            negativeListener = { _, _ ->
                viewModel.cancelRead()
            },
            cancelable = false
        )
    }

    private fun startReader() {
        LogUtils.i(TAG, "Start reader")

        // Each check also tracks an NFCEnabled or NFCDisabled event.
        if (!checkNfcEnabled(context)) {
            showNfcNotEnabledError()
        } else {
            viewModel.retryRead(keepTryingRequested)
        }
    }

    private fun stopReader() {
        LogUtils.i(TAG, "Stop reader")

        // Stopping only clears the view model's in-progress flag.
        viewModel.clearReadInProgress()
    }

    // Returns true while a previous claim is still within its delay window.
    private fun claimRetryDelay(): Boolean {
        // For example, a claim at t=0 posts a reset for t=500 ms, so a claim at t=200 ms returns
        // true and a claim at t=600 ms succeeds again.
        if (retryPending) {
            return true
        }

        retryPending = true
        handler.postDelayed({ retryPending = false }, SUCCESS_RETRY_DELAY)

        return false
    }

    private fun trackCancellation(trackNFCProcessFinished: Boolean) {
        // Later calls do nothing, including the base-class tracking at the end.
        if (!cancelReported) {
            cancelReported = true

            // The read-process event is sent first, and only while a read is running.
            if (viewModel.isReadInProgress) {
                trackEvent(NFCReadProcessFinished("cancelled"))
            }

            if (displayedChild == CHILD_ANIMATION) {
                trackEvent(NFCAnimationFinished("cancelled"))
            } else {
                trackEvent(NFCFinished("cancelled"))
            }

            if (trackNFCProcessFinished) {
                trackEvent(NFCProcessFinished())
            }

            super.trackFragmentCancelledEvent()
        }
    }

    private fun openNfcSettings(context: Context?) {
        LogUtils.i(TAG, "Open NFC settings")

        if (context == null) {
            return
        }

        // Falls back to the wireless settings screen when no activity handles the NFC settings
        // action.
        try {
            context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    private fun registerStateReceiver() {
        LogUtils.i(TAG, "Register NFC state receiver")

        // Unregistering first means repeated calls never leave two receivers registered.
        unregisterStateReceiver()

        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast state defaults to STATE_OFF, but the enabled check reads the
                // adapter's current state. The disabled dialog appears only when the adapter is
                // off and the broadcast state is not STATE_ON, for example STATE_TURNING_ON.
                val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                if (checkNfcEnabled(context)) {
                    // Once NFC is on, any open dialog is closed and the views and reader restart.
                    hideDialog()
                    view?.let { initViews(it, 0, 0) }
                    startReader()
                } else if (state != NfcAdapter.STATE_ON) {
                    showNfcNotEnabledError()
                }
            }
        }

        // Registered on the activity, which is also what unregisterStateReceiver uses.
        activity?.registerReceiver(stateReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
    }

    private fun unregisterStateReceiver() {
        LogUtils.i(TAG, "Unregister NFC state receiver")

        val stateActivity = activity
        val stateReceiver = stateReceiver
        // The field is cleared only after a successful unregister; without an activity the
        // reference is kept.
        if (stateActivity != null && stateReceiver != null) {
            stateActivity.unregisterReceiver(stateReceiver)

            this.stateReceiver = null
        }
    }

    private fun checkNfcEnabled(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        // A missing adapter counts as disabled.
        val enabled = NfcUtils.run { context.getNfcAdapter() }?.isEnabled ?: false
        if (enabled) {
            trackEvent(NFCEnabled())
        } else {
            trackEvent(NFCDisabled())
        }

        return enabled
    }

    private companion object {
        private const val TAG = "nfc_read"
        private const val SAVED_INSTANCE_KEY_DISPLAYED_CHILD = "instance_state_displayed_child"

        /**
         * These values match the order of the switcher's children.
         */
        private const val CHILD_ANIMATION = 0
        private const val CHILD_NFC = 1

        private const val SCREEN_NAME_NFC_ANIMATION = "nfc_animation"
        private const val SCREEN_NAME_NFC_READING = "nfc_read"
        private const val SCREEN_NAME_NFC_HELP = "nfc_help"
        private const val SCREEN_NAME_NFC_START = "nfc_start"

        /**
         * Delays in milliseconds for the posted success, retry-claim and error-hold runnables.
         */
        private const val SUCCESS_DELAY = 1000L
        private const val SUCCESS_DELAY_ACCESSIBILITY = 2000L
        private const val SUCCESS_RETRY_DELAY = 500L
        private const val ERROR_DELAY = 5000L
    }
}
