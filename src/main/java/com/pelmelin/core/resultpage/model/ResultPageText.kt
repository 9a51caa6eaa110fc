/*
 * Result-page item whose text comes from a resource ID, not a string.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

public data class ResultPageText(
    val uiResources: UIResources,
    val valueResId : Int
) : ResultPageItem()
