/*
 * Carries a bitmap for a result page, with size and content description resource ids that default
 * to 0, plus a transition name and screen name.
 */
package com.pelmelin.core.resultpage.model

import android.graphics.Bitmap

data class ResultPageImage(
    val bitmap: Bitmap,
    val widthResId: Int = 0,
    val heightResId: Int = 0,
    val contentDescriptionResId: Int = 0,
    val transitionName: String,
    val screenName: String,
) : ResultPageItem()
