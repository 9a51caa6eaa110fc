/*
 * Holds one driving licence category for a result page: its image resource, name, and issue and
 * expiry dates.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

data class ResultPageDrivingLicenceCategory(
    val uiResources: UIResources,
    val imageResId: Int,
    val name: String,
    val dateOfIssuance: String,
    val dateOfExpiry: String,
    val addBottomMargin: Boolean = false,
) : ResultPageItem()
