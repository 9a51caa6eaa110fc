/*
 * Base holder for animation screen data, keeping the UIResources that subclasses pass up.
 */
package com.pelmelin.core.viewmodels

import com.pelmelin.core.configuration.UIResources

open class AnimationViewData(val uiResources: UIResources)
