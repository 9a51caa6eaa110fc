/*
 * Result-page item for a string value; the text color defaults to null and the top margin to true.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

public data class ResultPageMrzText(
    val uiResources: UIResources,
    val value: String,
    val textColor: UIResources.ReadIDColor? = null,
    val addTopMargin: Boolean = true,
) : ResultPageItem()
