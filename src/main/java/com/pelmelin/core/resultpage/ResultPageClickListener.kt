/*
 * Handles a tap on a result image: it records a success event on a fragment, then opens
 * `ImageFragment` with the image's bitmap, description, screen name and the tapped view.
 */
package com.pelmelin.core.resultpage

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.pelmelin.core.fragments.BaseFragment
import com.pelmelin.core.fragments.ImageFragment
import com.pelmelin.core.resultpage.model.ResultPageImage

/**
 * Knows what action to perform on click events from [com.pelmelin.core.resultpage.model.ResultPageImage]
 */
internal class ResultPageClickListener(private val fragment: BaseFragment) {

    fun showImage(imageView: ImageView, image: ResultPageImage) {
        // The event goes to the parent when the parent is a `BaseFragment`, and otherwise to the
        // fragment this listener was built with.
        val parentFragment: Fragment? = fragment.parentFragment
        if (parentFragment is BaseFragment) {
            parentFragment.trackFragmentSucceededEvent()
        } else {
            fragment.trackFragmentSucceededEvent()
        }

        ImageFragment.show(
                fragment.activity,
                image.bitmap,
                image.contentDescriptionResId,
                imageView,
                image.screenName)
    }
}
