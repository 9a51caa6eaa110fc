/*
 * Provides view and window helpers for the capture screen. They post work to the main looper, fade
 * views by stepping alpha from a background thread, hide or show the system bars, and react when
 * the help view appears or disappears. The fade loops sleep off the UI thread and route each alpha
 * change and the final visibility change through runOnUi.
 */
package com.wellenix.mjcs.util

import android.app.Activity
import android.os.Handler
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.mjcs.R

/**
 * Always posts, even from the main thread, so the block runs later rather than inline.
 */
internal fun View.runOnUi(block: () -> Unit) {
    val handler = Handler(context.mainLooper)
    handler.post {
        block()
    }
}

internal fun View.invokeDelay(block: () -> Unit, delay: Long) {
    val handler = Handler(context.mainLooper)
    handler.postDelayed({ block() }, delay)
}

internal fun View.fadeOut(delay: Long = 300) {
    val totalTimeSpent = 0.01

    // Each 0.01 step waits delay / 100 ms. With the default 300 that is 3 ms for about 100 steps,
    // and any delay under 100 truncates to no sleep.
    val performTimeVal = delay * totalTimeSpent

    Thread {
        while (alpha > 0f) {
            runOnUi {
                alpha -= 0.01f
            }
            Thread.sleep(performTimeVal.toLong())
        }
        // Visibility changes only after the loop ends, queued behind the alpha posts already sent.
        runOnUi {
            visibility = View.INVISIBLE
        }
    }.start()
}

/**
 * Mirrors fadeOut, raising alpha toward 1 and making the view visible at the end.
 */
internal fun View.fadeIn(delay: Long = 300) {
    val totalTimeSpent = 0.01

    val performTimeVal = delay * totalTimeSpent

    Thread {
        while (alpha < 1f) {
            runOnUi {
                alpha += 0.01f
            }
            Thread.sleep(performTimeVal.toLong())
        }
        runOnUi {
            visibility = View.VISIBLE
        }
    }.start()
}

internal fun Activity.enableFullScreenMode() = window.enableFullScreenMode()

internal fun Window.enableFullScreenMode() {
    val windowInsetsController =
        WindowCompat.getInsetsController(this, decorView)
    // Configure the behavior of the hidden system bars
    windowInsetsController?.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    // Hide the system bars
    windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
}

/**
 * Only shows the bars, leaving the swipe behaviour set by enableFullScreenMode in place.
 */
internal fun Activity.disableFullScreenMode() {
    val windowInsetsController =
        WindowCompat.getInsetsController(window, window.decorView)

    // Show the system bars
    windowInsetsController?.show(WindowInsetsCompat.Type.systemBars())
}

internal fun CameraFragment.setHelpListener(
    isFrameProcessing: Boolean,
    cancelSmartCapture: () -> Unit,
    hideErrors: () -> Unit
) {
    val helpView: View? = view?.findViewById(R.id.helpView)
    // Without a context there is no window, so the bar-icon and full-screen steps are skipped.
    val activity = if (context != null) context as Activity else null
    val window = activity?.window
    helpView?.viewTreeObserver?.addOnGlobalLayoutListener {
        // The tag holds the last handled visibility, so only visibility changes are acted on
        if (helpView.tag != helpView.visibility) {
            with(helpView) {
                if (visibility == View.VISIBLE) {
                    // Whenever help becomes visible, frame feed is switched off and any smart
                    // capture is cancelled.
                    frameFeedEnabled = false
                    cancelSmartCapture()
                    // While the help view is shown, use dark system bar icons
                    window?.let {
                        val windowInsetsController = WindowCompat.getInsetsController(it, it.decorView)
                        windowInsetsController?.isAppearanceLightNavigationBars = true
                        windowInsetsController?.isAppearanceLightStatusBars = true
                    }
                } else {
                    // When help is hidden, full screen and error hiding are applied before the
                    // feed is restored.
                    activity?.enableFullScreenMode()
                    hideErrors()
                    // isFrameProcessing is the value captured when the listener was added, not one
                    // read at hide time.
                    frameFeedEnabled = isFrameProcessing
                }
            }
            helpView.tag = helpView.visibility
        }
    }
}
