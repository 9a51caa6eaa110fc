/*
 * Binds a label/value row. The label may be formatted with an argument. Each value comes from a
 * string resource when its id is non-zero, and otherwise from plain text. The second value is
 * hidden when it is empty. The second label and the image in this layout are always hidden, and a
 * divider shows only on request.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewResultLabelTextBinding
import com.pelmelin.core.resultpage.model.ResultPageLabelText

internal class ResultLabelTextAdapter : BaseResultPageAdapter<ResultPageLabelText, ResultLabelTextAdapter.LabelTextViewHolder>(ResultPageLabelText::class.java) {
    override fun createViewHolder(parent: ViewGroup): LabelTextViewHolder {
        val binding = ReadidViewResultLabelTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LabelTextViewHolder(binding)
    }

    override fun bindViewHolder(holder: LabelTextViewHolder, item: ResultPageLabelText) {
        holder.bind(item)
    }

    class LabelTextViewHolder(private val binding: ReadidViewResultLabelTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageLabelText) {
            // The default text color is used for the label and the second value. The first value
            // may override it through `valueColor`.
            val textColor = item.uiResources[binding.root.context, UIResources.ReadIDColor.TEXT_COLOR]
            binding.apply {
                tvLabel.apply {
                    // With an argument, the label resource is used as a format string. Without
                    // one, it is set directly.
                    item.labelArgument?.let {
                        text = context.getString(item.labelResId, it)
                    } ?: setText(item.labelResId)
                    setTextColor(textColor)
                }

                tvValue.apply {
                    // A non-zero resource id wins even when `value` also holds text.
                    if (item.valueResId != 0) {
                        setText(item.valueResId)
                    } else {
                        text = item.value
                    }
                    setTextColor(item.uiResources[context, item.valueColor ?: UIResources.ReadIDColor.TEXT_COLOR])
                }

                tvValue2.apply {
                    if (item.value2ResId != 0) {
                        setText(item.value2ResId)
                    } else {
                        text = item.value2
                    }
                    setTextColor(textColor)
                    // Visibility is decided from the text after it is set, so both an empty
                    // resource string and an empty `value2` hide the view.
                    visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
                }

                // These views are reset on every bind, so recycled rows never show leftovers.
                tvLabel2.visibility = View.GONE
                ivImage.visibility = View.GONE
                separator.visibility = if (item.addTopDivider) View.VISIBLE else View.GONE
            }
        }
    }
}
