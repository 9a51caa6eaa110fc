/*
 * A ConstraintLayout that only inflates view_smart_capture_success into itself; because the parent
 * is passed as root, the inflated content becomes its children.
 */
package com.wellenix.mjcs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.wellenix.mjcs.R

class SmartCaptureSuccessView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_smart_capture_success, this)
  }
}
