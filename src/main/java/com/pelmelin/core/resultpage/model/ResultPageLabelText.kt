/*
 * Describes a labelled row on a result page whose value can be given as text or as a resource id,
 * with an optional second value, value colour and label argument; a top divider is on by default.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

data class ResultPageLabelText(
    val uiResources: UIResources,
    val labelResId: Int,
    val value: String? = null,
    val valueResId: Int = 0,
    val valueColor: UIResources.ReadIDColor? = null,
    val value2: String? = null,
    val value2ResId: Int = 0,
    val labelArgument: Any? = null,
    val addTopDivider: Boolean = true,
) : ResultPageItem()
