/*
 * Base for screens that show tabbed pages in a ViewPager2 with a TabLayout styled from the flow's
 * colours. Subclasses call setPages once the view exists. The adapter creates each Page's fragment
 * class by reflection, and its string resource gives the tab title. Every page selection calls
 * onTabSelected, which by default tracks ScreenPresented again. The selected index is saved in
 * onSaveInstanceState and restored in onViewCreated, and the enter transition is held until the
 * parent's first pre-draw. The binding exists only between onCreateView and onDestroyView.
 */
package com.pelmelin.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.databinding.ReadidFragmentBasePagerBinding
import com.pelmelin.core.utils.ColorUtils

abstract class BasePagerFragment : ScreenFragment() {

    private var _binding: ReadidFragmentBasePagerBinding? = null
    private val binding get() = _binding!!

    /**
     * One tab: the string resource used as its title and the Fragment class the adapter
     * instantiates for it.
     */
    data class Page(
        @StringRes val titleResId: Int,
        val fragmentClass: Class<out Fragment>,
        val id: Int = 0
    )

    /**
     * Falls back to 0 when there is no view, so it can be read before onCreateView or after
     * onDestroyView without throwing.
     */
    protected val currentItem get() = if (_binding != null) {
        binding.pager.currentItem
    } else {
        0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReadidFragmentBasePagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter and callback are detached before the binding is dropped, while binding can
        // still be dereferenced.
        binding.pager.adapter = null
        binding.pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_binding != null) {
            // The key must match the one read back in onViewCreated.
            outState.putInt("instance_state_selected_page", binding.pager.currentItem)
        }
    }

    protected open fun onTabSelected() {
        trackScreenPresentedEvent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return
        val flow = flow ?: return

        val uiResources = flow.uiResources
        binding.tabLayout.setSelectedTabIndicatorColor(
            uiResources.get(context, UIResources.ReadIDColor.TAB_SELECTED_COLOR)
        )

        binding.tabLayout.setTabTextColors(
            ColorUtils.getColorStateList(
                context, uiResources,
                UIResources.ReadIDColor.TAB_TEXT_COLOR,
                UIResources.ReadIDColor.TAB_SELECTED_TEXT_COLOR
            )
        )
        binding.tabLayout.setBackgroundColor(
            uiResources.get(context, UIResources.ReadIDColor.TAB_BACKGROUND_COLOR)
        )

        // Restore the selected page index from the savedInstanceState
        if (savedInstanceState != null) {
            binding.pager.setCurrentItem(savedInstanceState.getInt("instance_state_selected_page", 0))
        }

        binding.pager.registerOnPageChangeCallback(onPageChangeCallback)

        // The transition is postponed only with a ViewGroup parent; BasePagerTransitionStarter
        // resumes it on that parent's next pre-draw, otherwise it runs unpostponed.
        if (view.parent is ViewGroup) {
            postponeEnterTransition()
            OneShotPreDrawListener.add(view.parent as ViewGroup, BasePagerTransitionStarter(view.parent as ViewGroup, this))
        }
    }

    protected fun setCurrentItem(position: Int) {
        if (_binding != null) {
            binding.pager.currentItem = position
        }
    }

    protected fun setOffscreenPageLimit(limit: Int) {
        // Unlike setCurrentItem, this touches binding directly and throws if called without a
        // view.
        binding.pager.offscreenPageLimit = limit
    }

    protected fun setPages(pages: List<Page>) {
        // The tab strip appears only for two or more pages: one page hides it, three show it.
        binding.tabLayout.isVisible = pages.size > 1

        // The child fragment manager and the view lifecycle tie the page fragments to this
        // fragment's view rather than to the activity.
        binding.pager.adapter = TabAdapter(childFragmentManager, viewLifecycleOwner.lifecycle, pages)
        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            tab.text = getString(pages[position].titleResId)
        }.attach()
    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            onTabSelected()
        }
    }

    private class TabAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        private val pages: List<Page>
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        override fun createFragment(position: Int): Fragment {
            return try {
                // Needs a public no-argument constructor; the two reflective failures caught below
                // become an IllegalStateException naming the class.
                pages[position].fragmentClass.newInstance()
            } catch (e: IllegalAccessException) {
                error("Unable to create fragment: ${pages[position].fragmentClass.simpleName}")
            } catch (e: InstantiationException) {
                error("Unable to create fragment: ${pages[position].fragmentClass.simpleName}")
            }
        }

        override fun getItemCount() = pages.size
    }
}
