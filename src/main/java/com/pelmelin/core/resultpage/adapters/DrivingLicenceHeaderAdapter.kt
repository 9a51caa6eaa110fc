/*
 * Binds the header above driving-licence categories. Only the text color of its three labels is
 * set, taken from the item's `uiResources`.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewDrivingLicenceHeaderBinding
import com.pelmelin.core.resultpage.model.ResultPageDrivingLicenceHeader

internal class DrivingLicenceHeaderAdapter : BaseResultPageAdapter<ResultPageDrivingLicenceHeader, DrivingLicenceHeaderAdapter.HeaderViewHolder>(ResultPageDrivingLicenceHeader::class.java) {
    override fun createViewHolder(parent: ViewGroup): HeaderViewHolder {
        val binding = ReadidViewDrivingLicenceHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HeaderViewHolder(binding)
    }

    override fun bindViewHolder(holder: HeaderViewHolder, item: ResultPageDrivingLicenceHeader) {
        holder.bind(item)
    }

    class HeaderViewHolder(private val binding: ReadidViewDrivingLicenceHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageDrivingLicenceHeader) {
            // The label texts are not set here. Only their color changes from item to item.
            binding.apply {
                val textColor = item.uiResources[root.context, UIResources.ReadIDColor.TEXT_COLOR]
                tvCategory.setTextColor(textColor)
                tvIssue.setTextColor(textColor)
                tvExpiry.setTextColor(textColor)
            }
        }
    }
}
