/*
 * Animation data for the NFC screen, adding the internal document type and the NFC locations of
 * device and document to the shared UIResources.
 */
package com.pelmelin.core.viewmodels

import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.results.DocumentNFCLocation

class NFCAnimationViewData(
        uiResources: UIResources,
        val internalDocumentType: InternalDocumentType,
        val deviceNFCLocation: DeviceNFCLocation,
        val docNFCLocation: DocumentNFCLocation
) : AnimationViewData(uiResources)
