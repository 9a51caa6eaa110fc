/*
 * Shows ResultPageMrzText items on the result page as a block of text. createViewHolder inflates
 * the text layout without attaching it, because RecyclerView attaches item views itself. The
 * holder's bind sets the value in monospace, in the item's color or the default text color when
 * the item has none.
 */
package com.pelmelin.core.resultpage.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.R
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewResultTextBinding
import com.pelmelin.core.resultpage.model.ResultPageMrzText

/**
 * Renders the MRZ as a block of monospace lines.
 */
internal class StaticBlockAdapter : BaseResultPageAdapter<ResultPageMrzText, StaticBlockAdapter.StaticBlockViewHolder>(ResultPageMrzText::class.java) {
    override fun createViewHolder(parent: ViewGroup): StaticBlockViewHolder {
        val binding = ReadidViewResultTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StaticBlockViewHolder(binding)
    }

    override fun bindViewHolder(holder: StaticBlockViewHolder, item: ResultPageMrzText) {
        holder.bind(item)
    }

    class StaticBlockViewHolder(private val binding: ReadidViewResultTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageMrzText) {
            binding.tvText.apply {
                text = item.value
                typeface = Typeface.MONOSPACE
                setTextColor(item.uiResources[context, item.textColor ?: UIResources.ReadIDColor.TEXT_COLOR])
                // The top padding is set on every bind, either the margin dimension or zero, so a
                // recycled view never keeps the padding of an earlier item.
                val top = if (item.addTopMargin) resources.getDimensionPixelSize(R.dimen.readid_margin) else 0
                setPadding(paddingLeft, top, paddingRight, paddingBottom)
            }
        }
    }
}
