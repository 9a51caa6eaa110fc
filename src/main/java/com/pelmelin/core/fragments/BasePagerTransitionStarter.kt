/*
 * Runnable that resumes the given BasePagerFragment's postponed enter transition when run.
 */
package com.pelmelin.core.fragments

import android.view.View

class BasePagerTransitionStarter(
        private val view: View,
        private val fragment: BasePagerFragment
) : Runnable {

    override fun run() {
        fragment.startPostponedEnterTransition()
    }
}
