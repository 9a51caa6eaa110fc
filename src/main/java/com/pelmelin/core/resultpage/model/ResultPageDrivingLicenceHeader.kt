/*
 * A result page item for the driving licence header, carrying only UI resources.
 */
package com.pelmelin.core.resultpage.model

import com.pelmelin.core.configuration.UIResources

data class ResultPageDrivingLicenceHeader(
    val uiResources: UIResources,
) : ResultPageItem()
