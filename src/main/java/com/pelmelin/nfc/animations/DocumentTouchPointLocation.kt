/*
 * Turns a document's chip location into the touch-point offset that the document animation uses.
 */
package com.pelmelin.nfc.animations

import com.pelmelin.core.animations.TouchPointLocation
import com.pelmelin.core.results.DocumentNFCLocation

class DocumentTouchPointLocation(private val location: DocumentNFCLocation) : TouchPointLocation {
    override val offsetYPercentage: Float
        get() = when (location) {
            // Only this location gets a Y offset (0.2). Every other location gives 0, and X is
            // always 0.
            DocumentNFCLocation.PASSPORT_FRONT_LOW -> 0.2f
            else -> 0f
        }

    override val offsetXPercentage: Float
        get() = 0f
}
