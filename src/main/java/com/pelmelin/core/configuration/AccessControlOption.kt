package com.pelmelin.core.configuration

/**
 * Which access control protocol the chip read uses; AUTO lets the reader choose.
 */
enum class AccessControlOption {
    /**
     * Reordering these constants changes their ordinal values.
     */
    AUTO, BAC_PREFERRED, PACE_PREFERRED, BAC_ONLY, PACE_ONLY
}
