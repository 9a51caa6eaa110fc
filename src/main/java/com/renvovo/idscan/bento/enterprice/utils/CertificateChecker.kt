package com.renvovo.idscan.bento.enterprice.utils

import com.renvovo.idscan.bento.enterprice.data.Certificate

/**
 * Prepares the caller's pins for OkHttp's CertificatePinner.
 */
object CertificateChecker {
    private const val SHA256 = "sha256/"
    private const val SHA1 = "sha1/"

    /**
     * Appends the hash algorithm to each pin given as a bare Base64 hash (taken as SHA-256), so
     * "AAAA=" becomes "sha256/AAAA="; pins that already name theirs are kept as they are.
     */
    fun certificateAppender(certificates: MutableList<Certificate>): List<Certificate> {
        // The given list is changed in place and returned as the same object, so the caller's
        // entries change too.
        certificates.forEach {
            if (!it.sha.startsWith(SHA256) && !it.sha.startsWith(SHA1)) it.sha = SHA256 + it.sha
        }
        return certificates
    }
}
