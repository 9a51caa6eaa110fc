/*
 * Shows ResultPageMrzLabelText items on the result page in the shared label-text layout.
 * createViewHolder inflates the layout without attaching it, and the holder's bind fills it. The
 * first and second labels use the default text color, while the value is in monospace in the
 * item's color or the default one. Every optional view gets its visibility set on each bind, so a
 * recycled row never keeps a view that was shown for an earlier item.
 */
package com.pelmelin.core.resultpage.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewResultLabelTextBinding
import com.pelmelin.core.resultpage.model.ResultPageMrzLabelText

/**
 * Renders an MRZ row in the shared label-text layout: label and monospace value, with the second
 * label and the image shown when the item has them.
 */
internal class StaticRowAdapter : BaseResultPageAdapter<ResultPageMrzLabelText, StaticRowAdapter.StaticRowViewHolder>(ResultPageMrzLabelText::class.java) {
    override fun createViewHolder(parent: ViewGroup): StaticRowViewHolder {
        val binding = ReadidViewResultLabelTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StaticRowViewHolder(binding)
    }

    override fun bindViewHolder(holder: StaticRowViewHolder, item: ResultPageMrzLabelText) {
        holder.bind(item)
    }

    class StaticRowViewHolder(private val binding: ReadidViewResultLabelTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageMrzLabelText) {
            val context = binding.root.context
            val textColor = item.uiResources[context, UIResources.ReadIDColor.TEXT_COLOR]
            binding.apply {
                tvLabel.setText(item.labelResId)
                tvLabel.setTextColor(textColor)

                tvValue.text = item.value
                tvValue.typeface = Typeface.MONOSPACE
                tvValue.setTextColor(item.uiResources[context, item.textColor ?: UIResources.ReadIDColor.TEXT_COLOR])

                // MRZ rows do not use the second value, so it is hidden on every bind.
                tvValue2.visibility = View.GONE

                // A label2ResId of 0 means there is no second label; its text and color are set
                // only when it is shown.
                tvLabel2.visibility = if (item.label2ResId != 0) View.VISIBLE else View.GONE
                if (item.label2ResId != 0) {
                    tvLabel2.setText(item.label2ResId)
                    tvLabel2.setTextColor(textColor)
                }

                ivImage.visibility = if (item.bitmap != null) View.VISIBLE else View.GONE
                // With no bitmap, the image view keeps the bitmap of an earlier item but stays
                // hidden.
                item.bitmap?.let { ivImage.setImageBitmap(it) }

                separator.visibility = if (item.addTopDivider) View.VISIBLE else View.GONE
            }
        }
    }
}
