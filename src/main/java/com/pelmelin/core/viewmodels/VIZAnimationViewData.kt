/*
 * Animation data for the VIZ screen, adding the page type to the UIResources kept by
 * AnimationViewData.
 */
package com.pelmelin.core.viewmodels

import com.pelmelin.core.configuration.PageType
import com.pelmelin.core.configuration.UIResources

class VIZAnimationViewData(
        uiResources: UIResources,
        val pageType: PageType
) : AnimationViewData(uiResources)
