/*
 * Binds a section title. The text color can be overridden per item, and otherwise falls back to
 * the section-header color. The background always uses the section-header background color from
 * the item's `uiResources`.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewResultSectionHeaderBinding
import com.pelmelin.core.resultpage.model.ResultPageSectionHeader

internal class SectionHeaderAdapter : BaseResultPageAdapter<ResultPageSectionHeader, SectionHeaderAdapter.SectionHeaderViewHolder>(ResultPageSectionHeader::class.java) {
    override fun createViewHolder(parent: ViewGroup): SectionHeaderViewHolder {
        val binding = ReadidViewResultSectionHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SectionHeaderViewHolder(binding)
    }

    override fun bindViewHolder(holder: SectionHeaderViewHolder, item: ResultPageSectionHeader) {
        holder.bind(item)
    }

    class SectionHeaderViewHolder(private val binding: ReadidViewResultSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageSectionHeader) {
            binding.apply {
                tvTitle.apply {
                    // A null `textColor` selects the default section-header text color.
                    setTextColor(item.uiResources[context, item.textColor ?: UIResources.ReadIDColor.SECTION_HEADER_TEXT_COLOR])
                    setBackgroundColor(item.uiResources[context, UIResources.ReadIDColor.SECTION_HEADER_BACKGROUND_COLOR])
                }
                // The title always comes from a string resource; there is no plain-text path.
                tvTitle.setText(item.titleResId)
            }
        }
    }
}
