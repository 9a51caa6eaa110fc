/*
 * Helpers for building result-page item lists from a document read session, and for mapping
 * document model values to string or drawable resource ids. The list builders skip empty values,
 * add a top divider between consecutive label rows, drop a section header left with nothing after
 * it, and fill an empty list with a placeholder. Calling removeTrailingSectionHeader before
 * addEmptyPlaceholder therefore lets a list holding only a header fall back to the placeholder.
 * Resource id 0 means "nothing to show": the mappers return it for null input, and
 * addLabelResValue skips it. getVerificationResult combines the check and authentication verdicts
 * into a title and a flag, and an expired document can override that title.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.resultpage.model.ResultPageItem
import com.pelmelin.core.resultpage.model.ResultPageLabelText
import com.pelmelin.core.resultpage.model.ResultPageSectionHeader
import com.pelmelin.core.resultpage.model.ResultPageText
import com.pelmelin.core.utils.FormatUtils
import com.pelmelin.nfc.R
import nl.galtatia.mrtd.model.CategoryInfo
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VerificationStatus
import java.util.Date

/**
 * Adds a "no information" placeholder to the items list if it's empty.
 */
internal fun addEmptyPlaceholder(
    items: MutableList<ResultPageItem>,
    uiResources: UIResources,
) {
    // Only an empty list gets the placeholder; a list holding even a lone header is left
    // untouched.
    if (items.isEmpty()) {
        items.add(
            ResultPageSectionHeader(
                uiResources = uiResources,
                titleResId = R.string.readid_no_document_information,
            ),
        )
        items.add(
            ResultPageText(
                uiResources = uiResources,
                valueResId = R.string.readid_no_document_information_message,
            ),
        )
    }
}

/**
 * Removes a trailing section header if it's the last item in the list.
 */
internal fun removeTrailingSectionHeader(
    items: MutableList<ResultPageItem>,
) {
    // lastOrNull makes an empty list a no-op, and only one header is removed, so if two headers
    // trail the list, one remains.
    if (items.lastOrNull() is ResultPageSectionHeader) {
        items.removeLast()
    }
}

/**
 * Adds a label-text item to the list if the value is not null or empty.
 */
internal fun addLabelValue(
    items: MutableList<ResultPageItem>,
    uiResources: UIResources,
    labelResId: Int,
    value: String?,
) {
    // Null and "" are skipped, but a whitespace-only value such as " " still produces a row.
    if (value.isNullOrEmpty()) return
    // The divider is set only when the previous item is also a label row: for header, A, B, row A
    // gets no divider and row B gets one.
    items.add(
        ResultPageLabelText(
            uiResources = uiResources,
            labelResId = labelResId,
            value = value,
            addTopDivider = items.lastOrNull() is ResultPageLabelText,
        ),
    )
}

/**
 * Adds a label-text item to the list if the value resource is not 0.
 */
internal fun addLabelResValue(
    items: MutableList<ResultPageItem>,
    uiResources: UIResources,
    labelResId: Int,
    valueResId: Int,
) {
    // 0 is the "no value" sentinel, which getGenderStringRes and getReasonStringRes return for
    // null input.
    if (valueResId == 0) return
    items.add(
        ResultPageLabelText(
            uiResources = uiResources,
            labelResId = labelResId,
            valueResId = valueResId,
            addTopDivider = items.lastOrNull() is ResultPageLabelText,
        ),
    )
}

/**
 * A null gender maps to 0, so addLabelResValue omits the row; any enum constant not listed falls
 * to the unknown string.
 */
internal fun getGenderStringRes(gender: ICAODocumentContent.Gender?) =
    when (gender) {
        null -> 0
        ICAODocumentContent.Gender.MALE -> R.string.readid_value_gender_male
        ICAODocumentContent.Gender.FEMALE -> R.string.readid_value_gender_female
        ICAODocumentContent.Gender.UNSPECIFIED -> R.string.readid_value_unspecified
        else -> R.string.readid_value_unknown
    }

/**
 * Upper-casing first lets "be" match "BE". A1 and A2 share one icon, and both a null category and
 * an unlisted code give 0.
 */
internal fun getDrivingCategoryIcon(categoryInfo: CategoryInfo) =
    when (categoryInfo.drivingCategory?.uppercase()) {
        null -> 0
        "A" -> R.drawable.readid_a
        "B" -> R.drawable.readid_b
        "C" -> R.drawable.readid_c
        "D" -> R.drawable.readid_d
        "T" -> R.drawable.readid_t
        "A1", "A2" -> R.drawable.readid_a1
        "B+" -> R.drawable.readid_bplus
        "AM" -> R.drawable.readid_am
        "B1" -> R.drawable.readid_b1
        "BE" -> R.drawable.readid_be
        "C1" -> R.drawable.readid_c1
        "CE" -> R.drawable.readid_ce
        "D1" -> R.drawable.readid_d1
        "DE" -> R.drawable.readid_de
        "C1E" -> R.drawable.readid_c1e
        "D1E" -> R.drawable.readid_d1e
        else -> 0
    }

/**
 * NOT_CHECKED and NOT_PRESENT count as negative alongside FAILED; null does not, because it is
 * handled by isUnknown.
 */
private val VerificationStatus.Verdict?.isNegative: Boolean
    get() = this == VerificationStatus.Verdict.PRESENT_FAILED ||
        this == VerificationStatus.Verdict.PRESENT_NOT_CHECKED ||
        this == VerificationStatus.Verdict.NOT_PRESENT

private val VerificationStatus.Verdict?.isSucceeded: Boolean
    get() = this == VerificationStatus.Verdict.PRESENT_SUCCEEDED

/**
 * Null is treated as unknown, so a missing verdict takes the unknown path rather than the failed
 * one.
 */
private val VerificationStatus.Verdict?.isUnknown: Boolean
    get() = this == null || this == VerificationStatus.Verdict.UNKNOWN

internal fun getVerdictStringRes(verdict: VerificationStatus.Verdict?) =
    when (verdict) {
        VerificationStatus.Verdict.PRESENT_SUCCEEDED -> R.string.readid_verification_verdict_success
        VerificationStatus.Verdict.PRESENT_FAILED -> R.string.readid_verification_verdict_failed
        VerificationStatus.Verdict.PRESENT_NOT_CHECKED -> R.string.readid_verification_verdict_not_checked
        VerificationStatus.Verdict.NOT_PRESENT -> R.string.readid_verification_verdict_not_present
        else -> R.string.readid_verification_verdict_unknown
    }

/**
 * True if any one of cs, ds or ht is failed, not checked or not present.
 */
private fun VerificationStatus.hasFailedOrAbsentCheck(): Boolean =
    cs.isNegative || ds.isNegative || ht.isNegative

/**
 * All three must be PRESENT_SUCCEEDED; a single null or UNKNOWN makes this false.
 */
private fun VerificationStatus.allChecksSucceeded(): Boolean =
    (cs.isSucceeded && ds.isSucceeded && ht.isSucceeded)

private fun VerificationStatus.hasUnknownCheck(): Boolean =
    cs.isUnknown || ds.isUnknown || ht.isUnknown

/**
 * Either aa or eacca succeeding is enough.
 */
private fun VerificationStatus.hasPresentSucceededAuth(): Boolean =
    aa == VerificationStatus.Verdict.PRESENT_SUCCEEDED ||
        eacca == VerificationStatus.Verdict.PRESENT_SUCCEEDED

private fun VerificationStatus.hasUnknownAuth(): Boolean =
    aa.isUnknown || eacca.isUnknown

/**
 * True only when both aa and eacca are NOT_PRESENT.
 */
private fun VerificationStatus.isAuthAbsent(): Boolean =
    aa == VerificationStatus.Verdict.NOT_PRESENT &&
        eacca == VerificationStatus.Verdict.NOT_PRESENT

/**
 * True when one of aa or eacca is NOT_PRESENT and the other is NOT_PRESENT or PRESENT_NOT_CHECKED.
 * In getVerificationResult this is reached only when isAuthAbsent is false, so in practice one
 * verdict is NOT_PRESENT and the other is PRESENT_NOT_CHECKED.
 */
private val VerificationStatus.isAuthPartiallyAbsent: Boolean
    get() {
        fun VerificationStatus.Verdict?.isNotPresentOrUnchecked() =
            this == VerificationStatus.Verdict.NOT_PRESENT ||
                this == VerificationStatus.Verdict.PRESENT_NOT_CHECKED

        return (aa == VerificationStatus.Verdict.NOT_PRESENT &&
            eacca.isNotPresentOrUnchecked()) ||
            (aa.isNotPresentOrUnchecked() &&
                eacca == VerificationStatus.Verdict.NOT_PRESENT)
    }

/**
 * A missing document content or a null parse result counts as not expired. Otherwise the document
 * is expired only if its expiry instant is before the current time.
 */
private fun isDocumentExpired(readIDSession: ReadIDSession): Boolean {
    val expiryDate = readIDSession.documentContent
        ?.let { FormatUtils.formatStringToDate(it.interpretedDateOfExpiry) }
    return expiryDate?.before(Date()) == true
}

internal fun getVerificationResult(
    status: VerificationStatus,
    readIDSession: ReadIDSession,
): Pair<Boolean, Int> {
    // Marks outcomes that an expired document may override; the failed outcomes leave it false.
    var checkExpiry = false
    // Branch order decides precedence. For example, cs failed and ds unknown gives failed, because
    // the negative check runs first. With cs and ds succeeded and ht null, no check is negative,
    // so the unknown title is chosen and expiry is checked.
    val verificationTitleId = when {
        status.hasFailedOrAbsentCheck() -> R.string.readid_verification_failed
        status.hasUnknownCheck() -> {
            checkExpiry = true
            R.string.readid_verification_reason_unknown
        }
        // Reached when no check is negative or unknown and yet not all three succeeded, which
        // covers any verdict outside the ones tested above.
        !status.allChecksSucceeded() -> R.string.readid_verification_failed
        // From here on cs, ds and ht have all succeeded, so only the authentication verdicts
        // decide the title.
        status.hasPresentSucceededAuth() -> {
            checkExpiry = true
            R.string.readid_verification_succeeded
        }
        // Reached only when neither aa nor eacca succeeded and at least one of them is null or
        // UNKNOWN.
        status.hasUnknownAuth() -> {
            checkExpiry = true
            R.string.readid_verification_reason_unknown
        }
        // At least one of aa or eacca is present in some form. For example, aa NOT_PRESENT with
        // eacca PRESENT_NOT_CHECKED gives passed, while eacca PRESENT_FAILED gives failed.
        !status.isAuthAbsent() ->
            if (status.isAuthPartiallyAbsent) {
                checkExpiry = true
                R.string.readid_verification_passed
            } else {
                R.string.readid_verification_failed
            }

        else -> {
            // Both aa and eacca are NOT_PRESENT, so authentication is reported as not supported.
            checkExpiry = true
            R.string.readid_verification_not_supported
        }
    }
    // If the flag is set and the document is expired, overwrite the text
    if (checkExpiry && isDocumentExpired(readIDSession)) {
        // Expiry replaces every flagged title and forces the first value to false.
        return false to R.string.readid_verification_expired
    }

    // The first value mirrors checkExpiry, so it is true only for unknown, succeeded, passed or
    // not-supported outcomes on a document that is not expired.
    return checkExpiry to verificationTitleId
}

/**
 * Null maps to 0 so the caller can skip the row; every other case is covered by an explicit
 * branch, with no else branch.
 */
internal fun getReasonStringRes(reasonCode: VerificationStatus.ReasonCode?) =
    when (reasonCode) {
        null -> 0
        VerificationStatus.ReasonCode.SUCCEEDED ->
            R.string.readid_verification_reason_succeeded
        VerificationStatus.ReasonCode.NOT_SUPPORTED ->
            R.string.readid_verification_reason_not_supported
        VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE ->
            R.string.readid_verification_reason_unexpected_exception_failure
        VerificationStatus.ReasonCode.UNSUPPORTED_KEY_TYPE_FAILURE ->
            R.string.readid_verification_reason_unsupported_key_type_failure
        VerificationStatus.ReasonCode.UNSUPPORTED_SIGNATURE_ALGORITHM_FAILURE ->
            R.string.readid_verification_reason_unsupported_signature_algorithm_failure
        VerificationStatus.ReasonCode.UNSUPPORTED_DIGEST_ALGORITHM_FAILURE ->
            R.string.readid_verification_reason_unsupported_digest_algorithm_failure
        VerificationStatus.ReasonCode.SIGNATURE_CHECKED ->
            R.string.readid_verification_reason_signature_checked
        VerificationStatus.ReasonCode.SIGNATURE_FAILURE ->
            R.string.readid_verification_reason_signature_failure
        VerificationStatus.ReasonCode.READ_ERROR_SOD_FAILURE ->
            R.string.readid_verification_reason_read_error_sod_failure
        VerificationStatus.ReasonCode.FOUND_A_CHAIN_SUCCEEDED ->
            R.string.readid_verification_reason_found_a_chain_succeeded
        VerificationStatus.ReasonCode.COULD_NOT_BUILD_CHAIN_FAILURE ->
            R.string.readid_verification_reason_could_not_build_chain_failure
        VerificationStatus.ReasonCode.NO_CSCA_TRUST_ANCHORS_FOUND_FAILURE ->
            R.string.readid_verification_reason_no_trust_anchors_found_failure
        VerificationStatus.ReasonCode.ALL_HASHES_MATCH ->
            R.string.readid_verification_reason_all_hashes_match
        VerificationStatus.ReasonCode.STORED_HASH_NOT_FOUND_FAILURE ->
            R.string.readid_verification_reason_stored_hash_not_found_failure
        VerificationStatus.ReasonCode.HASH_MISMATCH_FAILURE ->
            R.string.readid_verification_reason_hash_mismatch_failure
        VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE ->
            R.string.readid_verification_reason_read_error_configuration
        VerificationStatus.ReasonCode.CERTIFICATE_EXPIRED ->
            R.string.readid_verification_reason_certificate_expired
        VerificationStatus.ReasonCode.PRESENCE_DETECTED ->
            R.string.readid_verification_reason_presence_detected
        VerificationStatus.ReasonCode.NON_MATCH_ALERT ->
            R.string.readid_verification_reason_non_match_alert
        VerificationStatus.ReasonCode.NO_VERIFIER ->
            R.string.readid_verification_reason_no_verifier
        VerificationStatus.ReasonCode.UNKNOWN ->
            R.string.readid_verification_reason_unknown
    }
