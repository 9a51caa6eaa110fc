package com.renvovo.idscan.bento.enterprice.metadata

import com.wellenix.mjcs.metadata.LivenessMetadata

/**
 * Holds the metadata the capture screens collect, for EnterpriseService to attach to its calls:
 * general metadata goes with the next upload only, journey metadata with every document upload,
 * liveness metadata with the liveness result.
 */
object MetadataManager {
    /**
     * Process-wide values that stay until replaced. generalMetadata can only be set inside this
     * module.
     */
    internal var generalMetadata: GeneralMetadata? = null
    var mjcsMetadata: JourneyMetadata? = null
    var livenessMetadata: LivenessMetadata? = null
}
