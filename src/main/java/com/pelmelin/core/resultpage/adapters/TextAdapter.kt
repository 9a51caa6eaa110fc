/*
 * Binds a single text row from a string resource and colors it with the text color from the item's
 * `uiResources`.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewResultTextBinding
import com.pelmelin.core.resultpage.model.ResultPageText

internal class TextAdapter : BaseResultPageAdapter<ResultPageText, TextAdapter.TextViewHolder>(ResultPageText::class.java) {
    override fun createViewHolder(parent: ViewGroup): TextViewHolder {
        val binding = ReadidViewResultTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TextViewHolder(binding)
    }

    override fun bindViewHolder(holder: TextViewHolder, item: ResultPageText) {
        holder.bind(item)
    }

    class TextViewHolder(private val binding: ReadidViewResultTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageText) {
            binding.apply {
                tvText.apply {
                    // `valueResId` must be a valid string resource. Unlike the label/value row,
                    // there is no fallback for 0 here.
                    text = context.getString(item.valueResId)
                    setTextColor(item.uiResources[context, UIResources.ReadIDColor.TEXT_COLOR])
                }
            }
        }
    }
}
