/*
 * A dialog with two display modes that share one layout. In one mode it shows a title, a message
 * and an optional spinner; in the other it shows a title and two buttons. Views are looked up only
 * in onCreate, so updateView calls made before the dialog is created change nothing on screen but
 * still set tag. The click listeners from the constructor are attached to the two buttons when the
 * dialog is created.
 */
package com.wellenix.mjcs.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.wellenix.mjcs.R

class ProgressOverlay(
    context: Context,
    private val mPositiveCallback: View.OnClickListener,
    private val mNegativeCallback: View.OnClickListener
) :
    Dialog(context) {

    private var mImage: AppCompatImageView? = null
    private var mTitle: TextView? = null
    private var mMessage: TextView? = null
    private var mProgress: ProgressBar? = null
    private var mPositiveButton: TextView? = null
    private var mNegativeButton: TextView? = null
    private var mButtonsLayout: LinearLayout? = null
    /**
     * Written only by the two updateView methods. Other code can read it to tell which state the
     * overlay is currently showing.
     */
    public var tag: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Clears the default window background so that only the inflated layout draws.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (exception: NullPointerException) {
            exception.printStackTrace()
        }
        setContentView(R.layout.popup_layout)
        // Each field stays null if its id is missing from popup_layout. The null checks in
        // updateView then skip that view.
        mTitle = findViewById(R.id.popup_title) as TextView?
        mMessage = findViewById(R.id.popup_message) as TextView?
        mButtonsLayout = findViewById(R.id.popup_buttons) as LinearLayout?
        mPositiveButton = findViewById(R.id.popup_positive_button) as TextView?
        mPositiveButton?.setOnClickListener(mPositiveCallback)
        mNegativeButton = findViewById(R.id.popup_negative_button) as TextView?
        mNegativeButton?.setOnClickListener(mNegativeCallback)
        mProgress = findViewById(R.id.popup_progress) as ProgressBar?
        mProgress?.indeterminateDrawable?.setColorFilter(
            context.resources.getColor(R.color.black_overlay),
            PorterDuff.Mode.SRC_IN
        )
        mImage = findViewById(R.id.popup_image) as AppCompatImageView?
    }

    /**
     * Message mode: shows the message and hides the button row. The spinner is shown only when
     * isIndeterminate is true; for example, false leaves just the title, message and image.
     */
    public fun updateView(title: String, message: String, drawable: Int, isIndeterminate: Boolean, tag: String) {
        if (mTitle != null) {
            mTitle?.text = title
        }
        if (mMessage != null) {
            mMessage?.text = message
        }
        if (mMessage?.visibility != View.VISIBLE) {
            mMessage?.visibility = View.VISIBLE
        }
        if (mButtonsLayout?.visibility == View.VISIBLE) {
            mButtonsLayout?.visibility = View.GONE
        }
        if (mImage != null) {
            mImage?.setImageResource(drawable)
        }
        // Set even when no views exist yet.
        this.tag = tag
        if (isIndeterminate) {
            if (mProgress != null) {
                mProgress?.visibility = View.VISIBLE
            }
        } else {
            if (mProgress != null) {
                mProgress?.visibility = View.GONE
            }
        }
    }

    /**
     * Button mode: hides the message, shows the button row and always hides the spinner. Note that
     * negativeText comes before positiveText in the parameters.
     */
    public fun updateView(
        title: String,
        negativeText: String,
        positiveText: String,
        drawable: Int,
        tag: String
    ) {
        if (mTitle != null) {
            mTitle?.text = title
        }
        if (mPositiveButton != null) {
            mPositiveButton?.text = positiveText
        }
        if (mNegativeButton != null) {
            mNegativeButton?.text = negativeText
        }
        if (mMessage?.visibility == View.VISIBLE) {
            mMessage?.visibility = View.GONE
        }
        if (mButtonsLayout?.visibility != View.VISIBLE) {
            mButtonsLayout?.visibility = View.VISIBLE
        }
        if (mImage != null) {
            mImage?.setImageResource(drawable)
        }
        this.tag = tag
        if (mProgress != null) {
            mProgress?.visibility = View.GONE
        }
    }

}
