/*
 * Gives the list adapter a typed way to call any per-type adapter through untyped holders and
 * items. Each subclass declares the item class it handles.
 */
package com.pelmelin.core.resultpage.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmelin.core.resultpage.model.ResultPageItem

/**
 * Base class used for any adapters that should be used in [com.pelmelin.core.resultpage.ResultPageAdapter]
 */
internal abstract class BaseResultPageAdapter<T : ResultPageItem, VH : RecyclerView.ViewHolder>(val itemClass: Class<T>) {
    /**
     * The casts are unchecked, so the caller must pass a holder made by this same adapter's
     * `createViewHolder` and an item of `itemClass`. Otherwise a ClassCastException happens later,
     * inside `bindViewHolder`.
     */
    @Suppress("UNCHECKED_CAST")
    fun bind(holder: RecyclerView.ViewHolder, item: ResultPageItem) {
        return bindViewHolder(holder as VH, item as T)
    }

    abstract fun createViewHolder(parent: ViewGroup): VH

    abstract fun bindViewHolder(holder: VH, item: T)
}
