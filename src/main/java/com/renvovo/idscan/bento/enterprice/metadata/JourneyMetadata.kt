/*
 * Contract for journey metadata sources: a mutable current step and the metadata entries produced
 * for it.
 */
package com.renvovo.idscan.bento.enterprice.metadata

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action

/**
 * Metadata for Journey metadata types
 */
interface JourneyMetadata {
    var step: Action
    val metadata: List<Metadata>
}
