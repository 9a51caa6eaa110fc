/*
 * Identifies which session step failed: commit, retrieve or image download.
 */
package com.pelmelin.core.utils

enum class SessionError {
    COMMIT, RETRIEVE, DOWNLOAD_IMAGES
}
