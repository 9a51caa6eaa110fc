/*
 * Renders a list of result-page items in one RecyclerView by handing each item to one of several
 * small per-type adapters. The position of a sub-adapter in `adapters` doubles as the RecyclerView
 * view type. `getItemViewType` finds that index from the item's class, `onCreateViewHolder` uses
 * it to pick who inflates the holder, and `onBindViewHolder` looks it up again to bind. Replacing
 * `data` redraws the whole list.
 */
package com.pelmelin.core.resultpage

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.fragments.BaseFragment
import com.pelmelin.core.resultpage.adapters.BaseResultPageAdapter
import com.pelmelin.core.resultpage.adapters.DrivingLicenceCategoryAdapter
import com.pelmelin.core.resultpage.adapters.DrivingLicenceHeaderAdapter
import com.pelmelin.core.resultpage.adapters.ResultImageAdapter
import com.pelmelin.core.resultpage.adapters.ResultLabelTextAdapter
import com.pelmelin.core.resultpage.adapters.SectionHeaderAdapter
import com.pelmelin.core.resultpage.adapters.StaticBlockAdapter
import com.pelmelin.core.resultpage.adapters.StaticRowAdapter
import com.pelmelin.core.resultpage.adapters.TextAdapter
import com.pelmelin.core.resultpage.model.ResultPageItem

internal class ResultPageAdapter(baseFragment: BaseFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Order matters only for lookup: the index of each entry is its view type, and the first entry
     * whose `itemClass` matches wins.
     */
    private val adapters = listOf(
            SectionHeaderAdapter(),
            ResultLabelTextAdapter(),
            TextAdapter(),
            ResultImageAdapter(ResultPageClickListener(baseFragment)),
            StaticRowAdapter(),
            StaticBlockAdapter(),
            DrivingLicenceHeaderAdapter(),
            DrivingLicenceCategoryAdapter()
    )

    /**
     * Setting a new list always calls `notifyDataSetChanged`, so every visible row is rebound and
     * no item animations run.
     */
    var data: List<ResultPageItem> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Matches on the item's exact runtime class, so a subclass of a registered item type finds no
     * adapter. For example, an item of the type registered third resolves to index 2. An unmatched
     * item throws instead of returning -1, because -1 would later be used as a list index.
     */
    private fun getAdapterIndex(position: Int): Int {
        val itemClass = data[position]::class.java
        val index = adapters.indexOfFirst { it.itemClass == itemClass }
        if (index < 0) {
            throw IllegalStateException("No adapter found for object of type: $itemClass")
        }
        return index
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int) = getAdapterIndex(position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The index is recomputed from the item rather than taken from the holder, and it matches
        // the view type the holder was created with.
        adapters[getAdapterIndex(position)].bind(holder, data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // `viewType` is always an index returned by `getAdapterIndex`, so it stays within the
        // bounds of `adapters`.
        return adapters[viewType].createViewHolder(parent)
    }
}
