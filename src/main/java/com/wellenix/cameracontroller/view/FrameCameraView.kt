/*
 * Keeps the overlay in step with user input and the host's calls. Each manual-capture switch sets
 * the other to match, and each change goes to the auto-capture listener inverted and to
 * manualCaptureStateChangeAction as it is; onSmartCaptureStateChange feeds the same auto-capture
 * listener. onStateChange records the state, swaps the explanatory view and recolours the
 * indicator, and init calls it once so a new view starts in DEFAULT. Child views are looked up
 * only after init inflates the layout.
 */
package com.wellenix.cameracontroller.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.wellenix.cameracontroller.CameraFrameInteraction
import com.wellenix.cameracontroller.R

/**
 * Overlay over the camera preview: the frame's state with the view that explains it, the
 * smart-capture indicator, the ID animation, the manual-capture switches and the help screen.
 */
class FrameCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CameraFrameInteraction {

    override var idAnimationListener: Animator.AnimatorListener? = null
    override var manualCaptureStateChangeAction: ((Boolean) -> Unit)? = null

    /**
     * Hears true when automatic capture is on, from both the switches and
     * onSmartCaptureStateChange.
     */
    private var onAutoCaptureStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Written only by onStateChange; readable from outside.
     */
    var state: FrameViewState = FrameViewState.DEFAULT
        private set

    private val cameraSwitch: SilentSwitch
    private val helpSwitch: SilentSwitch
    private val helpView: FrameCameraHelpView

    init {
        // Inflation has to come first, because the lookups below find children of this layout.
        LayoutInflater.from(context).inflate(R.layout.camera_frame_view, this)
        cameraSwitch = findViewById(R.id.manualCaptureSwitch)
        helpSwitch = findViewById(R.id.helpManualCaptureSwitch)
        helpView = findViewById(R.id.helpView)
        // The two switches are one setting: either one moves the other quietly.
        cameraSwitch.setOnCheckedChangeListener { _, checked -> onManualCaptureChecked(checked, helpSwitch) }
        helpSwitch.setOnCheckedChangeListener { _, checked -> onManualCaptureChecked(checked, cameraSwitch) }
        findViewById<View>(R.id.helpButton).setOnClickListener { helpView.visibility = View.VISIBLE }
        findViewById<View>(R.id.helpCloseButton).setOnClickListener { helpView.visibility = View.GONE }
        onStateChange(null, FrameViewState.DEFAULT)
    }

    /** [listener] hears whether automatic capture is on. */
    fun setOnAutoCaptureStateChanged(listener: (Boolean) -> Unit) {
        onAutoCaptureStateChanged = listener
    }

    private fun onManualCaptureChecked(checked: Boolean, other: SilentSwitch) {
        other.setQuietCheck(checked)
        // Checking manual capture, say checked = true, sends false here and true to the action
        // below.
        onAutoCaptureStateChanged?.invoke(!checked)
        manualCaptureStateChangeAction?.invoke(checked)
    }

    override fun setCameraManualCaptureSwitchVisibility(visible: Boolean, animate: Boolean) =
        setVisibility(cameraSwitch, visible, animate)

    override fun setHelpManualCaptureSwitchVisibility(visible: Boolean, animate: Boolean) =
        setVisibility(helpSwitch, visible, animate)

    /**
     * Without animation a hidden switch is GONE, so it takes no space in the layout.
     */
    private fun setVisibility(view: View, visible: Boolean, animate: Boolean) {
        when {
            animate && visible -> view.fadeIn()
            animate -> view.fadeOut()
            else -> view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun showIdAnimation() {
        val idAnimation = findViewById<View>(R.id.idAnimationView)
        idAnimation.visibility = View.VISIBLE
        // Fades in and back out over 1500 ms; the view is left VISIBLE at zero alpha afterwards.
        val animator = ObjectAnimator.ofFloat(idAnimation, View.ALPHA, 0f, 1f, 0f)
        animator.duration = ID_ANIMATION_DURATION
        // The listener is added to each new animator, so it hears every run.
        idAnimationListener?.let { animator.addListener(it) }
        animator.start()
    }

    override fun onStateChange(view: View?, state: FrameViewState) {
        this.state = state
        val container = findViewById<FrameLayout>(R.id.frameStateContainer)
        // Only one explanatory view is shown at a time; a null view just empties the container.
        container.removeAllViews()
        view?.let {
            (it.parent as? FrameLayout)?.removeView(it)
            container.addView(it)
        }
        val color = when (state) {
            FrameViewState.DEFAULT -> R.color.camera_frame_default
            FrameViewState.ERROR -> R.color.camera_frame_error
            FrameViewState.SUCCESS -> R.color.camera_frame_success
        }
        findViewById<View>(R.id.frameStateIndicator).setBackgroundColor(ContextCompat.getColor(context, color))
    }

    override fun onSmartCaptureStateChange(active: Boolean) {
        findViewById<TextView>(R.id.smartCaptureIndicator)
            .setText(if (active) R.string.MJCS_auto_capture_active else R.string.MJCS_auto_capture_inactive)
        onAutoCaptureStateChanged?.invoke(active)
    }

    override fun onHelpStateChange(active: Boolean) {
        helpView.animationState = if (active) HelpAnimationState.CONTINUOUS else HelpAnimationState.STOP
    }

    companion object {
        private const val ID_ANIMATION_DURATION = 1500L
    }
}
