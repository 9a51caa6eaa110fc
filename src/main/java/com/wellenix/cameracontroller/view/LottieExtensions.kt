package com.wellenix.cameracontroller.view

import com.airbnb.lottie.LottieAnimationView

/**
 * Stops the clip and rewinds it to its first frame.
 */
internal fun LottieAnimationView.resetAnimation() {
    cancelAnimation()
    progress = 0f
}
