/*
 * Describes a labelled row on a result page with a required text value, plus an optional second
 * label resource, bitmap and text colour; a top divider is on by default.
 */
package com.pelmelin.core.resultpage.model

import android.graphics.Bitmap
import com.pelmelin.core.configuration.UIResources

data class ResultPageMrzLabelText(
    val uiResources: UIResources,
    val labelResId: Int,
    val value: String,
    val label2ResId: Int = 0,
    val bitmap: Bitmap? = null,
    val textColor: UIResources.ReadIDColor? = null,
    val addTopDivider: Boolean = true,
) : ResultPageItem()
