/*
 * Base fragment that reports a screen's lifecycle to the flow's tracker and applies the flow's
 * background colour. A private isActiveFragment flag decides which events fire. onResume sends
 * ScreenPresented and the started hook only while the flag is false. The started hook sets the
 * flag, and the paused, cancelled and succeeded hooks clear it. onStop counts the stop of an
 * active screen as a pause unless the activity is finishing, and onDestroy counts an active screen
 * as cancelled only when it is.
 */
package com.pelmelin.core.fragments

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.fragment.app.Fragment
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.events.ReadIDEvent
import com.pelmelin.core.events.ScreenPresented
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.utils.LogUtils

abstract class BaseFragment : Fragment() {

    protected val handler = Handler(Looper.getMainLooper())
    /**
     * Read once when the fragment is constructed, so a later change to ReadIDData.flow is not seen
     * here; every use tolerates null.
     */
    protected var flow: Flow? = ReadIDData.flow

    protected abstract fun getScreenName(): String
    private var isActiveFragment = false

    protected open fun initViews(rootView: View) {
        val context = context ?: return
        val flow = flow ?: return
        // Set background color
        rootView.setBackgroundColor(flow.uiResources.get(context, UIResources.ReadIDColor.BACKGROUND_COLOR))
    }

    protected fun isAccessibilityServiceEnabled(): Boolean {
        val context = context ?: return false
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both the service and touch exploration must be on, so an enabled service without touch
        // exploration gives false.
        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }

    override fun onDestroy() {
        // If the Fragment is active and the current activity is finishing, the screen counts as cancelled.
        if (isActiveFragment && requireActivity().isFinishing) {
            trackFragmentCancelledEvent()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // A resume after a pause sends both events again because the pause cleared the flag; a
        // resume while still active sends nothing.
        if (!isActiveFragment && !requireActivity().isFinishing) {
            LogUtils.i(
                getScreenName(),
                "Screen: " + getScreenName()
            )
            trackScreenPresentedEvent()
            trackFragmentStartedEvent()
        }
    }

    override fun onStop() {
        // Drops every pending runnable and message, so work posted by subclasses does not run
        // after the screen stops.
        handler.removeCallbacksAndMessages(null)

        // If the Fragment is currently active and the activity is not finishing, the stop counts as a pause
        if (isActiveFragment && !requireActivity().isFinishing) {
            trackFragmentPausedEvent()
        }

        super.onStop()
    }

    protected fun trackEvent(event: ReadIDEvent) {
        flow?.readIDTracker?.trackEvent(event)
    }

    /**
     * Overrides of these hooks must call super, or the flag stops changing and the lifecycle
     * events drift.
     */
    protected open fun trackFragmentAutoSucceededEvent() {
        isActiveFragment = false
    }

    protected open fun trackFragmentButtonSucceededEvent() {
        isActiveFragment = false
    }

    protected open fun trackFragmentCancelledEvent() {
        isActiveFragment = false
    }

    protected open fun trackFragmentPausedEvent() {
        isActiveFragment = false
    }

    protected open fun trackFragmentStartedEvent() {
        isActiveFragment = true
    }

    open fun trackFragmentSucceededEvent() {
        isActiveFragment = false
    }

    protected open fun trackScreenPresentedEvent() {
        trackEvent(ScreenPresented(getScreenName(), ReadIDData.getInternalDocumentType()))
    }
}
