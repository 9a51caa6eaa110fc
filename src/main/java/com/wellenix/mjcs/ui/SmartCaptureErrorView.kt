/*
 * A ConstraintLayout that inflates view_smart_capture_error into itself when constructed.
 * setErrorViews fills its title, description, image and Lottie animation from the resource ids in
 * an ImageQualityErrorViewDetails.
 */
package com.wellenix.mjcs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.wellenix.mjcs.R
import com.wellenix.mjcs.util.ImageQualityErrorViewDetails

class SmartCaptureErrorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_smart_capture_error, this)
  }

  fun setErrorViews(errorViewDetails: ImageQualityErrorViewDetails?) {

    // A null argument leaves whatever the views currently show unchanged.
    errorViewDetails?.let { errorView->
      findViewById<AppCompatTextView>(R.id.smartCaptureErrorTitleTextView).setText(errorView.titleRes)
      findViewById<AppCompatTextView>(R.id.smartCaptureErrorDescriptionTextView).setText(errorView.descriptionRes)
      findViewById<ImageView>(R.id.smartCaptureErrorImage).setImageResource(errorView.errorImageRes)
      findViewById<LottieAnimationView>(R.id.lottieSmartCaptureErrorAnimation).setAnimation(errorView.errorAnimationRes)
    }

  }
}
