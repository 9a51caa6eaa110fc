/*
 * Mutable set of display options for the NFC result screen, read and written through paired getter
 * and setter methods. The defaults show the face image, signature image and verification result,
 * hide the security result, and use SIMPLE data mode.
 */
package com.pelmelin.core.configuration

class NFCResultScreenConfiguration() {
    /**
     * Off by default, unlike the other three flags.
     */
    private var shouldShowSecurityResult = false
    private var shouldShowFaceImage = true
    private var shouldShowSignatureImage = true
    private var shouldShowVerificationResult = true
    private var nfcResultDataMode = NFCResultDataMode.SIMPLE

    /**
     * Returns the last value set, or SIMPLE if setNFCResultDataMode was never called.
     */
    fun getNFCResultDataMode(): NFCResultDataMode = nfcResultDataMode

    fun setNFCResultDataMode(nfcResultDataMode: NFCResultDataMode) {
        this.nfcResultDataMode = nfcResultDataMode
    }

    fun setShouldShowFaceImage(shouldShowFaceImage: Boolean) {
        this.shouldShowFaceImage = shouldShowFaceImage
    }

    fun setShouldShowSecurityResult(shouldShowSecurityResult: Boolean) {
        this.shouldShowSecurityResult = shouldShowSecurityResult
    }

    fun setShouldShowSignatureImage(shouldShowSignatureImage: Boolean) {
        this.shouldShowSignatureImage = shouldShowSignatureImage
    }

    fun setShouldShowVerificationResult(shouldShowVerificationResult: Boolean) {
        this.shouldShowVerificationResult = shouldShowVerificationResult
    }

    fun shouldShowFaceImage(): Boolean = shouldShowFaceImage

    fun shouldShowSecurityResult(): Boolean = shouldShowSecurityResult

    fun shouldShowSignatureImage(): Boolean = shouldShowSignatureImage

    fun shouldShowVerificationResult(): Boolean = shouldShowVerificationResult
}
