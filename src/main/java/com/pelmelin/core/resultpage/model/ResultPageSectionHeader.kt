/*
 * Result-page header item whose title is a resource ID; its color is optional.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

public data class ResultPageSectionHeader(
    val uiResources: UIResources,
    val titleResId : Int,
    val textColor: UIResources.ReadIDColor? = null
) : ResultPageItem()
