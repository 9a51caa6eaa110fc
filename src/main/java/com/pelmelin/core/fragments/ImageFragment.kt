/*
 * Full-screen zoomable view of one bitmap that closes on a tap. show stores the bitmap, its
 * content description resource and the screen name in companion fields. It then asks the
 * BaseActivity to navigate here, passing the tapped view, so only one image can be pending at a
 * time. initViews reads those fields, and close and onDestroy reset them; close also pops the back
 * stack. If the bitmap is missing when the view is built, the fragment hides the image and closes
 * at once.
 */
package com.pelmelin.core.fragments

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.pelmelin.core.R
import com.pelmelin.core.activities.BaseActivity
import com.pelmelin.core.databinding.ReadidFragmentImageBinding
import com.pelmelin.core.utils.LogUtils

class ImageFragment : BaseFragment() {

    companion object {
        private var SCREEN_NAME: String? = null
        private var BITMAP: Bitmap? = null
        private var CONTENT_DESCRIPTION: Int = 0
        const val TRANSITION_NAME_IMAGE = "transition_name_image"

        fun show(activity: Activity?, bitmap: Bitmap?, @StringRes contentDescription: Int, imageView: View?, screenName: String) {
            // Returns without navigating when the activity is not a BaseActivity or the bitmap or
            // source view is null.
            if (activity !is BaseActivity) {
                return
            }
            if (bitmap == null || imageView == null ) {
                return
            }

            SCREEN_NAME = screenName
            BITMAP = bitmap
            CONTENT_DESCRIPTION = contentDescription
            activity.nextTo(ImageFragment::class.java, null, imageView)
        }
    }

    /**
     * Empty string once the companion fields have been cleared.
     */
    override fun getScreenName() = SCREEN_NAME ?: ""

    private var _binding: ReadidFragmentImageBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReadidFragmentImageBinding.inflate(inflater, container, false)
        initViews(binding.root)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        SCREEN_NAME = null
        BITMAP = null
        CONTENT_DESCRIPTION = 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun initViews(rootView: View) {
        super.initViews(rootView)

        if (BITMAP != null) {
            binding.tivImage.transitionName = TRANSITION_NAME_IMAGE
            // Set max zoom
            binding.tivImage.setMaxZoom(4.0f)
            // Set original image bitmap
            binding.tivImage.setImageBitmap(BITMAP)

            // 0 means no description was given, so none is set.
            if (CONTENT_DESCRIPTION != 0) {
                binding.tivImage.contentDescription = binding.tivImage.context.getString(CONTENT_DESCRIPTION)
            }

            // Screen readers see no plain click, only a click action labelled with the close
            // string, which the click listener below handles by closing.
            binding.tivImage.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isClickable = false
                    context?.run {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, getString(R.string.readid_close_image)))
                    }
                }
            }

            binding.tivImage.setOnClickListener { close() }
            binding.tivImage.isVisible = true

        } else {
            binding.tivImage.isVisible = false
            LogUtils.d(getScreenName(), "initViews: BITMAP == null")
            close()
        }
    }

    private fun close() {
        SCREEN_NAME = null
        BITMAP = null
        CONTENT_DESCRIPTION = 0
        // isAdded is checked first because parentFragmentManager throws without a manager, and
        // popping after state is saved would also throw; the fields are cleared either way.
        if (this.isAdded && !parentFragmentManager.isDestroyed && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.popBackStack()
        }
    }

}
