/*
 * Base for the screens of a flow. Subclasses supply getScreen and call initViews once their view
 * exists. initViews stores the root view that setTitle and showProgress later search, and it wires
 * the header back action and both buttons to the overridable press handlers. System and header
 * back presses both reach backButtonPressed, which by default reports a user cancel to the
 * activity-scoped FailureViewModel and goes back to Cancel. observeNavigation turns a view model's
 * requests into activity navigation, failure reports or a retry dialog for session errors, and
 * every dialog goes through one ReadIDDialogManager.
 */
package com.pelmelin.core.fragments

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.fragment.app.activityViewModels
import com.pelmelin.core.R
import com.pelmelin.core.activities.BaseActivity
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen
import com.pelmelin.core.utils.NavigationRequest
import com.pelmelin.core.utils.ReadIDDialogManager
import com.pelmelin.core.utils.ReadIDViewDecorator.stylePrimaryButton
import com.pelmelin.core.utils.ReadIDViewDecorator.styleProgressBar
import com.pelmelin.core.utils.ReadIDViewDecorator.styleRootView
import com.pelmelin.core.utils.ReadIDViewDecorator.styleSecondaryButton
import com.pelmelin.core.utils.ReadIDViewDecorator.styleTitleView
import com.pelmelin.core.utils.SessionError
import com.pelmelin.core.viewmodels.FailureViewModel
import com.pelmelin.core.viewmodels.NavigatableViewModel

/**
 * A screen of the flow: header with back, title, primary and secondary button, progress, back
 * handling, navigation requested by its view model, and the failure and retry dialogs.
 */
abstract class ScreenFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the screens of one activity report into the same failure state;
     * onViewCreated calls startScreen on it each time a view is created.
     */
    private val failureViewModel by activityViewModels<FailureViewModel>()
    /**
     * One manager per fragment, so hideDialog in onDestroyView closes the dialog this screen
     * showed.
     */
    private val dialogManager = ReadIDDialogManager()
    /**
     * Set by initViews and cleared in onDestroyView so no destroyed view is kept; setTitle and
     * showProgress do nothing while it is null.
     */
    private var rootView: View? = null

    /**
     * Enabled from the start, so while this fragment is started it takes back presses instead of
     * the dispatcher's default handling.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backButtonPressed()
        }
    }

    abstract fun getScreen(): Screen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the callback acts only while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        failureViewModel.startScreen()
    }

    override fun onDestroyView() {
        // Closes the dialog first, so no retry or cancel dialog of this screen outlives its view.
        hideDialog()
        rootView = null
        super.onDestroyView()
    }

    /**
     * Styles the root and its header, and sets up the buttons; a text id of 0 hides that button.
     */
    open fun initViews(rootView: View, @StringRes primaryButtonTextId: Int, @StringRes secondaryButtonTextId: Int) {
        this.rootView = rootView
        // Without a flow, default UIResources are used, so styling still runs.
        val uiResources = flow?.uiResources ?: UIResources()

        // The header's back action calls the same handler as the system back press, so both behave
        // alike.
        rootView.styleRootView(uiResources, getScreen()) { backButtonPressed() }
        rootView.findViewById<TextView>(R.id.tvTitle)?.styleTitleView(uiResources)
        rootView.findViewById<ProgressBar>(R.id.pbWaitProgress)?.styleProgressBar(uiResources)

        rootView.findViewById<Button>(R.id.btnPrimary)?.apply {
            // 0 is not a valid string resource, so it means no button: passing a real id and 0
            // shows the primary button and removes the secondary one from layout.
            if (primaryButtonTextId == 0) {
                visibility = View.GONE
            } else {
                // Set explicitly so a button hidden by an earlier call with 0 shows again.
                visibility = View.VISIBLE
                setText(primaryButtonTextId)
                stylePrimaryButton(uiResources)
                setOnClickListener { primaryButtonPressed() }
            }
        }
        rootView.findViewById<Button>(R.id.btnSecondary)?.apply {
            if (secondaryButtonTextId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(secondaryButtonTextId)
                styleSecondaryButton(uiResources)
                setOnClickListener { secondaryButtonPressed() }
            }
        }
    }

    protected fun setTitle(@StringRes titleResId: Int) {
        // Does nothing before initViews or after the view is destroyed.
        rootView?.findViewById<TextView>(R.id.tvTitle)?.setText(titleResId)
    }

    /**
     * Shows the wait indicator and blocks the buttons while it shows.
     */
    open fun showProgress(show: Boolean) {
        val root = rootView ?: return
        root.findViewById<ProgressBar>(R.id.pbWaitProgress)?.visibility = if (show) View.VISIBLE else View.GONE
        // The buttons stay in place but ignore presses until showProgress(false), which enables
        // both again whatever their visibility.
        root.findViewById<Button>(R.id.btnPrimary)?.isEnabled = !show
        root.findViewById<Button>(R.id.btnSecondary)?.isEnabled = !show
    }

    open fun primaryButtonPressed() {}

    open fun secondaryButtonPressed() {}

    /**
     * Leaving a screen by back counts as a cancel by the user unless the screen handles it.
     */
    open fun backButtonPressed() {
        // The cancel is tracked before the failure is reported and the screen is left.
        trackFragmentCancelledEvent()
        cancelWithFailure(FailureReason.USER_CANCELLED)
    }

    protected fun cancelWithFailure(failureReason: FailureReason, nfcAttempts: Int = 0) {
        // Passes true in the position where the navigation path passes request.clearData;
        // nfcAttempts is 0 unless the caller gives a count.
        failureViewModel.reportFailureAndReset(failureReason, true, getScreen(), nfcAttempts)
        (activity as? BaseActivity)?.backTo(Cancel::class.java)
    }

    /**
     * Carries out the navigation that [viewModel] asks for, once per request.
     */
    protected fun observeNavigation(viewModel: NavigatableViewModel) {
        // Observed with the view's lifecycle, so the observer goes away with the view and is added
        // again for each new view.
        viewModel.navigation.observe(viewLifecycleOwner) { request ->
            val activity = activity as? BaseActivity ?: return@observe
            when (request) {
                null -> return@observe
                is NavigationRequest.NextToFragment -> activity.nextTo(request.fragmentClass, null)
                is NavigationRequest.BackToFragment -> activity.backTo(request.fragmentClass)
                is NavigationRequest.CancelWithFailure -> {
                    // Unlike cancelWithFailure, the request decides whether data is cleared.
                    failureViewModel.reportFailureAndReset(request.reason, request.clearData, getScreen(), request.nfcAttempts)
                    activity.backTo(Cancel::class.java)
                }
                is NavigationRequest.ErrorOnSession -> showSessionError(request)
            }
            // Reached only after the request was acted on; when the activity is not a BaseActivity
            // or the value is null, the observer returns early and nothing is marked handled.
            viewModel.markNavigationRequestHandled()
        }
    }

    private fun showSessionError(request: NavigationRequest.ErrorOnSession) {
        // Without an attached context no dialog can be built, so the session error is not shown.
        val context = context ?: return
        // Before a session is retrieved there is no session to check, so only the error decides.
        val failureReason = failureViewModel.mapThrowableToFailureReason(
            request.exception,
            request.sessionError == SessionError.RETRIEVE,
            isConnected(context)
        )
        // An exhaustive when over SessionError with no else, so a new SessionError value will not
        // compile until it gets a message here.
        val messageId = when (request.sessionError) {
            SessionError.COMMIT -> R.string.readid_session_error_commit_message
            SessionError.RETRIEVE -> R.string.readid_session_error_retrieve_message
            SessionError.DOWNLOAD_IMAGES -> R.string.readid_session_error_download_images_message
        }
        // Not cancelable by default, so the user must pick retry or cancel; the failure reason is
        // worked out before the dialog and used only if cancel is pressed.
        showDialog(
            getString(R.string.readid_session_error_title),
            getString(messageId),
            R.string.readid_retry,
            { _, _ -> request.retryCallback() },
            negativeTextId = R.string.readid_cancel,
            negativeListener = { _, _ -> cancelWithFailure(failureReason, request.nfcAttempts) }
        )
    }

    @Suppress("DEPRECATION")
    private fun isConnected(context: Context): Boolean {
        // A missing service, no active network or a null result all count as not connected.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    protected fun showDialog(
        title: String?,
        message: String?,
        @StringRes positiveTextId: Int,
        positiveListener: DialogInterface.OnClickListener?,
        @StringRes negativeTextId: Int = 0,
        negativeListener: DialogInterface.OnClickListener? = null,
        @StringRes neutralTextId: Int = 0,
        neutralListener: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = false
    ) {
        dialogManager.showDialog(
            activity, title, message, positiveTextId, positiveListener,
            negativeTextId, negativeListener, neutralTextId, neutralListener, cancelable
        )
    }

    protected fun hideDialog() {
        dialogManager.hideDialog(activity)
    }

    protected fun isDialogShowing(): Boolean = dialogManager.isDialogShowing()

    /**
     * Stops what a screen reader is saying, so a new message is read out at once.
     */
    protected fun interruptAccessibilityServices() {
        // AccessibilityManager.interrupt throws IllegalStateException when accessibility is off,
        // so the check comes first.
        if (isAccessibilityServiceEnabled()) {
            (context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.interrupt()
        }
    }
}
