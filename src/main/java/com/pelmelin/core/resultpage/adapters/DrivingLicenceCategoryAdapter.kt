/*
 * Shows one driving-licence category row: its image, name, issue date and expiry date in the
 * configured text color. The row gets a small bottom margin only when the item asks for one.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.R
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidViewDrivingLicenceRowBinding
import com.pelmelin.core.resultpage.model.ResultPageDrivingLicenceCategory

internal class DrivingLicenceCategoryAdapter : BaseResultPageAdapter<ResultPageDrivingLicenceCategory, DrivingLicenceCategoryAdapter.CategoryViewHolder>(ResultPageDrivingLicenceCategory::class.java) {
    override fun createViewHolder(parent: ViewGroup): CategoryViewHolder {
        val binding = ReadidViewDrivingLicenceRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryViewHolder(binding)
    }

    override fun bindViewHolder(holder: CategoryViewHolder, item: ResultPageDrivingLicenceCategory) {
        holder.bind(item)
    }

    class CategoryViewHolder(private val binding: ReadidViewDrivingLicenceRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ResultPageDrivingLicenceCategory) {
            // Every field is set on every bind, because recycled holders keep whatever the
            // previous item left behind.
            binding.apply {
                ivCategoryImage.setImageResource(item.imageResId)
                tvCategoryName.setText(item.name)
                tvCategoryDOI.setText(item.dateOfIssuance)
                tvCategoryDOE.setText(item.dateOfExpiry)

                // One color, looked up in the item's `uiResources`, is shared by all three text
                // views.
                val textColor = item.uiResources[root.context, UIResources.ReadIDColor.TEXT_COLOR]
                tvCategoryName.setTextColor(textColor)
                tvCategoryDOI.setTextColor(textColor)
                tvCategoryDOE.setTextColor(textColor)

                (binding.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Both branches set the margin, so a recycled row that had a margin loses it
                    // when the new item has none.
                    if (item.addBottomMargin) {
                        this.bottomMargin = root.context.resources.getDimensionPixelSize(R.dimen.readid_margin_small)
                    } else {
                        this.bottomMargin = 0
                    }
                }
            }
        }
    }
}
