/*
 * Decides whether the NFC result screen, and each item on it, has something to show by combining
 * the flow's result-screen configuration with what the session and result hold. Every check is
 * false unless the flow is an NFCFlow. isNfcResultVisibleForInterface builds on
 * isNfcResultVisible, which ORs the per-item checks together.
 */
package com.pelmelin.nfc.utils

import com.pelmelin.core.configuration.NFCResultDataMode
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.nfc.flows.base.NFCFlow
import com.pelmelin.nfc.results.NFCResult
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.SessionType

/**
 * A data mode other than NONE makes the screen visible by itself, even when there is no image,
 * verification status or document text. A null result always hides the screen.
 */
internal fun Flow.isNfcResultVisible(sdkReadIDSession: ReadIDSession?, nfcResult: NFCResult?) =
    this is NFCFlow &&
            nfcResult != null &&
            (nfcResultScreenConfiguration.getNFCResultDataMode() != NFCResultDataMode.NONE ||
                    hasFaceImageToShow(nfcResult) ||
                    hasSignatureImageToShow(nfcResult) ||
                    hasVerificationResultToShow(sdkReadIDSession) ||
                    hasDocumentDataToShow(sdkReadIDSession))

/**
 * The security result can make the screen visible even when the result is null, but only if
 * shouldShowNFCResult is set.
 */
internal fun Flow.isNfcResultVisibleForInterface(
    sdkReadIDSession: ReadIDSession?,
    nfcResult: NFCResult?
): Boolean = this is NFCFlowInterface && shouldShowNFCResult &&
        (isNfcResultVisible(sdkReadIDSession, nfcResult) || isSecurityResultVisible())

internal fun Flow.isSecurityResultVisible() =
    this is NFCFlow && nfcResultScreenConfiguration.shouldShowSecurityResult()

/**
 * LIGHT sessions never show a verification result, even when a verification status is present.
 */
internal fun Flow.hasVerificationResultToShow(sdkReadIDSession: ReadIDSession?) =
    this is NFCFlow &&
            nfcResultScreenConfiguration.shouldShowVerificationResult() &&
            sdkReadIDSession?.nfcSession?.verificationStatus != null &&
            sdkReadIDSession.sessionType != SessionType.LIGHT

internal fun Flow.hasFaceImageToShow(nfcResult: NFCResult) =
    this is NFCFlow &&
            nfcResultScreenConfiguration.shouldShowFaceImage() &&
            nfcResult.faceImage != null

internal fun Flow.hasSignatureImageToShow(nfcResult: NFCResult) =
    this is NFCFlow &&
            nfcResultScreenConfiguration.shouldShowSignatureImage() &&
            nfcResult.signatureImage != null


/**
 * Requires data mode ALL and text that getDocumentLines can split, which means non-empty MRZ or
 * SAI text from ICAO or EDL content.
 */
internal fun Flow.hasDocumentDataToShow(sdkReadIDSession: ReadIDSession?) =
    this is NFCFlow &&
            nfcResultScreenConfiguration.getNFCResultDataMode() == NFCResultDataMode.ALL &&
            sdkReadIDSession?.getDocumentLines() != null
