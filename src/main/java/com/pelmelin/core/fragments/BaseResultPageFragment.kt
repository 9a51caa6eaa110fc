/*
 * Base for result screens that show ResultPageItem rows in a RecyclerView. The adapter is created
 * with the fragment and outlives view recreation. onCreateView inflates the layout and calls
 * initViews, which attaches the adapter, and onDestroyView detaches it. Subclasses hand rows over
 * with setResultData, and the enter transition waits for the parent's next pre-draw.
 */
package com.pelmelin.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import com.pelmelin.core.databinding.ReadidFragmentResultPageBinding
import com.pelmelin.core.resultpage.ResultPageAdapter
import com.pelmelin.core.resultpage.model.ResultPageItem

abstract class BaseResultPageFragment : BaseFragment() {

    private var _binding: ReadidFragmentResultPageBinding? = null
    private val binding get() = _binding!!

    private val resultPageAdapter = ResultPageAdapter(this)

    override fun initViews(rootView: View) {
        super.initViews(rootView)
        binding.recyclerView.adapter = resultPageAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReadidFragmentResultPageBinding.inflate(inflater, container, false)
        initViews(binding.root)
        return binding.root
    }

    override fun onDestroyView() {
        // Detached before super and before the binding is cleared, so the adapter is not left
        // attached to the old RecyclerView.
        binding.recyclerView.adapter = null
        super.onDestroyView()
        _binding = null
    }

    // Request a new layout pass whenever the screen is resumed.
    override fun onResume() {
        super.onResume()
        binding.root.requestLayout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (view.parent is ViewGroup) {
            postponeEnterTransition()
            // ResultPageTransitionStarter restarts the transition on that pre-draw; without a
            // ViewGroup parent nothing is postponed.
            OneShotPreDrawListener.add(view.parent as View, ResultPageTransitionStarter(view.parent as View, this))
        }
    }

    protected fun setResultData(data: List<ResultPageItem>) {
        resultPageAdapter.data = data
    }
}
