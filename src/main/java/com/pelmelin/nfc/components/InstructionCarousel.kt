/*
 * Shows NFC reading instructions as a ViewPager2 of step animations, with back/next buttons and a
 * row of indicator dots. bindData builds an InstructionAdapter for the document, creates one dot
 * per step and reapplies the stored position; attachAdapter must then be called to put that
 * adapter into the pager. Swipes (through the page callback) and button clicks both go through
 * setPosition, which wraps the index, updates the dots at once and posts a sync that tells the
 * adapter which page to show and moves the pager. Detaching from the window drops the callback and
 * both adapter references, so bindData has to run again before the carousel works.
 */
package com.pelmelin.nfc.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.utils.ColorUtils
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.nfc.R
import com.pelmelin.nfc.animations.IdentityDocumentAnimation
import com.pelmelin.nfc.animations.NfcInstructionView
import com.pelmelin.nfc.animations.PassportCoverAnimation
import com.pelmelin.nfc.animations.PassportLastPageAnimation
import com.pelmelin.nfc.animations.PassportPhotoPageAnimation
import com.pelmelin.nfc.animations.SlideUpDownAnimation
import com.pelmelin.nfc.databinding.InstructionCarouselBinding

internal class InstructionCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Inflates the layout with this view as parent, so the pager, buttons and dot row become
     * children of this RelativeLayout.
     */
    private val binding: InstructionCarouselBinding =
        InstructionCarouselBinding.inflate(LayoutInflater.from(context), this)

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            setPosition(position)
        }
    }

    /**
     * Index of the step the carousel treats as current; it survives bindData, so a rebind starts
     * from the previous step where it still fits.
     */
    private var position = 0
    private var adapter: InstructionAdapter? = null

    init {
        binding.pager.registerOnPageChangeCallback(pageChangeListener)

        binding.ibBack.setOnClickListener(::onBackClick)
        binding.ibNext.setOnClickListener(::onNextClick)
        // Buttons stay hidden until bindData knows there is more than one step.
        setButtonsVisible(false)
    }

    private fun onBackClick(view: View) = setPosition(binding.pager.currentItem - 1)
    private fun onNextClick(view: View) = setPosition(binding.pager.currentItem + 1)

    private fun postSyncPager() {
        post {
            syncAdapterPosition()
        }
    }

    private fun updateProgressIndicator() {
        // Only the dot whose index equals position is marked selected; dots are added in step
        // order, so child index matches step index.
        binding.llCarouselProgress.children.forEachIndexed { index, view -> view.isSelected = index == position }
    }

    // Wraps around at both ends of the carousel.
    private fun setPosition(newPosition: Int) {
        // Before bindData, or after detach, adapter is null and the whole call is ignored.
        adapter?.let {
            val stepsCount = it.itemCount
            // With 2 steps, back from 0 gives -1, which becomes 1, and next from 1 gives 2, which
            // becomes 0.
            position = when {
                newPosition < 0 -> stepsCount - 1
                newPosition >= stepsCount -> 0
                else -> newPosition
            }
            // The pager update is posted to a later pass of the UI thread, while the dots change
            // immediately.
            postSyncPager()
            updateProgressIndicator()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removed first so the callback registered in init is not added a second time.
        binding.pager.unregisterOnPageChangeCallback(pageChangeListener)
        binding.pager.registerOnPageChangeCallback(pageChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        binding.pager.unregisterOnPageChangeCallback(pageChangeListener)
        // Clearing both the pager's adapter and the field means setPosition and
        // syncAdapterPosition do nothing until bindData creates a new adapter.
        binding.pager.adapter = null
        adapter = null
    }

    /**
     * Removes the adapter from the pager only; the field is kept, so attachAdapter can put the
     * same adapter back.
     */
    fun clearAdapter() {
        binding.pager.adapter = null
    }

    fun bindData(nfcAnimationViewData: NFCAnimationViewData) {
        applyIconTint(nfcAnimationViewData.uiResources)
        adapter = InstructionAdapter(nfcAnimationViewData)
        // The step count is fixed when the adapter is built, from the document type and NFC
        // location.
        val stepsCount = adapter!!.itemCount

        setButtonsVisible(stepsCount > 1)

        binding.llCarouselProgress.removeAllViews()
        // A single step gets neither buttons nor dots.
        if (stepsCount > 1) {
            val processIndicatorSize = resources.getDimensionPixelSize(R.dimen.readid_carousel_progress_indicator_size)
            val processIndicatorMargin = resources.getDimensionPixelSize(R.dimen.readid_margin)

            for (i in 0 until stepsCount) {
                addIndicator(nfcAnimationViewData.uiResources, processIndicatorSize, i, processIndicatorMargin)
            }
        }

        // Reapplies the old position to the new step list; for example, a stored 4 with only 2
        // steps is at least stepsCount and resets to 0.
        setPosition(position)
    }

    private fun applyIconTint(uiResources: UIResources) {
        val iconTint = ColorUtils.getColorStateList(
            context,
            uiResources,
            UIResources.ReadIDColor.ICON_BUTTON_COLOR,
            UIResources.ReadIDColor.ICON_BUTTON_PRESSED_COLOR,
            UIResources.ReadIDColor.ICON_BUTTON_DISABLED_COLOR
        )
        binding.ibBack.imageTintList = iconTint
        binding.ibNext.imageTintList = iconTint
    }

    private fun addIndicator(
        uiResources: UIResources,
        processIndicatorSize: Int,
        i: Int,
        processIndicatorMargin: Int
    ) {
        val dot = View(context)

        dot.setBackgroundResource(R.drawable.readid_instruction_carousel_indicator)
        dot.backgroundTintList = ColorUtils.getColorStateList(
            context,
            uiResources,
            UIResources.ReadIDColor.CAROUSEL_INDICATOR_COLOR,
            UIResources.ReadIDColor.CAROUSEL_INDICATOR_SELECTED_COLOR
        )
        dot.layoutParams = ViewGroup.MarginLayoutParams(processIndicatorSize, processIndicatorSize)

        binding.llCarouselProgress.addView(dot)
        // The first dot gets no start margin, so the margin only appears between neighbouring
        // dots.
        if (i > 0) {
            (dot.layoutParams as ViewGroup.MarginLayoutParams).marginStart = processIndicatorMargin
        }
    }

    private fun setButtonsVisible(visible: Boolean) {
        binding.ibBack.visibility = if (visible) VISIBLE else GONE
        binding.ibNext.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * The pager shows nothing until this is called after bindData.
     */
    fun attachAdapter() {
        binding.pager.adapter = adapter
    }

    private fun syncAdapterPosition() {
        adapter?.apply {
            // Setting currentPosition rebinds every page, so the new page shows its animation and
            // the others hide.
            currentPosition = position
            binding.pager.setCurrentItem(position)
        }
    }

    private class InstructionAdapter(private val viewData: NFCAnimationViewData) : RecyclerView.Adapter<InstructionAdapter.InstructionViewHolder>() {
        /**
         * Identity cards and driving licences get 2 steps, and every other type gets 5; the
         * back-page step is dropped when the NFC location is PASSPORT_INNER_BACK_MIDDLE, which
         * leaves 4.
         */
        private val types = when (viewData.internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1,
            InternalDocumentType.IDENTITY_CARD_TD2,
            InternalDocumentType.EU_DRIVING_LICENCE,
            InternalDocumentType.DRIVING_LICENCE -> listOf<StepType>(StepType.SIDE_VIEW, StepType.SLIDE)
            else -> listOfNotNull(
                StepType.SIDE_VIEW,
                StepType.SLIDE,
                StepType.REMOVE_COVER,
                StepType.PASSPORT_PHOTO_PAGE,
                if (viewData.docNFCLocation != DocumentNFCLocation.PASSPORT_INNER_BACK_MIDDLE) StepType.PASSPORT_BACK_PAGE else null
            )
        }
        var currentPosition = 0
            set(value) { field = value; notifyDataSetChanged() }

        override fun getItemCount() = types.size

        /**
         * The StepType ordinal is the view type, and onCreateViewHolder maps it back through
         * values(), so each step kind gets its own animation view class.
         */
        override fun getItemViewType(position: Int): Int = types[position].ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val context = parent.context
            val stepType = StepType.values()[viewType]
            val view: NfcInstructionView = when (stepType) {
                StepType.SIDE_VIEW -> IdentityDocumentAnimation(context)
                StepType.SLIDE -> SlideUpDownAnimation(context)
                StepType.REMOVE_COVER -> PassportCoverAnimation(context)
                StepType.PASSPORT_PHOTO_PAGE -> PassportPhotoPageAnimation(context)
                StepType.PASSPORT_BACK_PAGE -> PassportLastPageAnimation(context)
            }
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Each animation is initialised with the same view data before its holder is returned.
            view.initAnimation(viewData)
            return InstructionViewHolder(view)
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            // Only the page at currentPosition runs its animation, and every other bound page is
            // hidden.
            if (currentPosition == position) holder.view.show() else holder.view.hide()
        }

        class InstructionViewHolder(val view: NfcInstructionView) : RecyclerView.ViewHolder(view) {}
    }

    private enum class StepType {
        SIDE_VIEW,
        SLIDE,
        REMOVE_COVER,
        PASSPORT_PHOTO_PAGE,
        PASSPORT_BACK_PAGE
    }
}
