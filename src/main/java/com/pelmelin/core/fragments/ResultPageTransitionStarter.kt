/*
 * Runnable that resumes the given BaseResultPageFragment's postponed enter transition when it
 * runs.
 */
package com.pelmelin.core.fragments

import android.view.View

class ResultPageTransitionStarter(
        private val view: View,
        private val fragment: BaseResultPageFragment
) : Runnable {

    override fun run() {
        fragment.startPostponedEnterTransition()
    }
}
