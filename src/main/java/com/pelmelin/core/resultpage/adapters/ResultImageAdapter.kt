/*
 * Shows a result image with a size taken from dimension resources, an optional content description
 * and a custom accessibility action. Tapping the image passes it to the shared
 * `ResultPageClickListener`, which opens it in `ImageFragment`. `resolveSize` turns each size
 * resource into a pixel value or a `LayoutParams` constant, with 0 meaning wrap content.
 */
package com.pelmelin.core.resultpage.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.R
import com.pelmelin.core.databinding.ReadidViewResultImageBinding
import com.pelmelin.core.resultpage.ResultPageClickListener
import com.pelmelin.core.resultpage.model.ResultPageImage

/**
 * The single listener is passed to every holder this adapter creates.
 */
internal class ResultImageAdapter(private val listener: ResultPageClickListener) : BaseResultPageAdapter<ResultPageImage, ResultImageAdapter.ImageViewHolder>(ResultPageImage::class.java) {

    override fun createViewHolder(parent: ViewGroup): ImageViewHolder {
        val binding = ReadidViewResultImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ImageViewHolder(binding, listener)
    }

    override fun bindViewHolder(holder: ImageViewHolder, item: ResultPageImage) {
        holder.bind(item)
    }

    class ImageViewHolder(private val binding: ReadidViewResultImageBinding, private val clickListener: ResultPageClickListener) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageImage) {
            binding.apply {
                ivImage.apply {
                    setImageBitmap(item.bitmap)

                    // The existing params object is changed and assigned back, so that the view
                    // picks up the new width and height.
                    val params = layoutParams
                    params.width = resolveSize(context, item.widthResId)
                    params.height = resolveSize(context, item.heightResId)
                    layoutParams = params
                    // A resource id of 0 means the item has no description. In that case the
                    // previous one is left on a recycled view.
                    if (item.contentDescriptionResId != 0) {
                        contentDescription = context.getString(item.contentDescriptionResId)
                    }
                    // The node is marked not clickable, but a click action with a "maximise image"
                    // label is added. Accessibility services therefore announce that label for the
                    // tap.
                    accessibilityDelegate = object : View.AccessibilityDelegate() {
                        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            info.isClickable = false
                            if (context != null) {
                                info.addAction(AccessibilityNodeInfo.AccessibilityAction(
                                        AccessibilityNodeInfo.ACTION_CLICK,
                                        context.getString(R.string.readid_maximise_image)
                                ))
                            }
                        }
                    }

                    // The view passed to `showImage` carries the item's transition name.
                    transitionName = item.transitionName

                    // The listener captures the current item. Each bind replaces it, so a recycled
                    // view never opens the old image.
                    setOnClickListener {
                        clickListener.showImage(binding.ivImage, item)
                    }
                }
            }
        }

        /**
         * Turns a dimension resource into a layout size. For example, 0 gives WRAP_CONTENT. A
         * resource resolving to 120 px gives 120. A value equal to `readid_match_parent` gives
         * MATCH_PARENT, and any other non-positive value gives WRAP_CONTENT.
         */
        private fun resolveSize(context: Context, resId: Int): Int {
            return when (resId) {
                0 -> {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else -> {
                    val res = context.resources.getDimensionPixelSize(resId)
                    when {
                        res > 0 -> {
                            res
                        }
                        res == context.resources.getDimensionPixelSize(R.dimen.readid_match_parent) -> {
                            ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        else -> {
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                }
            }
        }
    }
}
