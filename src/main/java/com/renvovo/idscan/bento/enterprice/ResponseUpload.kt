/*
 * Holds an upload reply read by Gson and turns its raw strings into typed values: result enums, a
 * key/value map of result details, image quality statuses and journey actions. Most derived values
 * are read again from the entryData map on each call, so nothing is cached and a changed map shows
 * at once. Raw action strings, from the RequiredAction field or the NextRequiredAction entry in
 * entryData, go through the top-level parseAction, which splits each one into a base action and an
 * attempt number.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseUpload(
    @Expose @field:SerializedName("CurrentResult") var currentResult: String? = null,
    @Expose @field:SerializedName("EntryData") var entryData: Map<String, String>? = null,
    @Expose @field:SerializedName("EntryDateTime") var entryDateTime: String? = null,
    @Expose @field:SerializedName("EntryImages") var entryImages: List<EntryImages>? = null,
    @Expose @field:SerializedName("HasError") var isHasError: Boolean = false,
    @Expose @field:SerializedName("IsFinished") var isFinished: Boolean = false,
    @Expose @field:SerializedName("RequiredAction") private var requiredAction: String = UNKNOWN,
    @Expose @field:SerializedName("ResultDetails") var resultDetails: List<String>? = null,
    @Expose @field:SerializedName("PersonEntryId") var personEntryId: String? = null,
    @Expose @field:SerializedName("HighLevelResult") private var highLevelResult: String? = null,
    var passiveLivenessError: PassiveLivenessError = PassiveLivenessError.UNKNOWN
) : Response() {
    /**
     * Any string not listed, including a null currentResult, falls to PROCESSING_ERROR, so this
     * never returns null.
     */
    fun getCurrentResultEnum(): CurrentResultEnum {
        when (currentResult) {
            "Pass" -> return CurrentResultEnum.PASS
            "Refer" -> return CurrentResultEnum.PROCESSING_ERROR
            "SpecifiedEntryNotFound" -> return CurrentResultEnum.SPECIFIED_ENTRY_NOT_FOUND
            "ErrorSavingData" -> return CurrentResultEnum.ERROR_SAVING_DATA
            "CaseUpdateFailed" -> return CurrentResultEnum.CASE_UPDATE_FAILED
            "Failed" -> return CurrentResultEnum.FAILED
            else -> return CurrentResultEnum.PROCESSING_ERROR
        }
    }

    fun getReferenceNumber(): String? = entryData?.get("ScanReference")

    /**
     * The map is rebuilt on every read, so edits to resultDetails show up on the next access.
     */
    val resultDetailsMap: Map<String, String>
        get() {
            val bundle: MutableMap<String, String> = HashMap()
            // A null resultDetails list is treated as empty and gives an empty map.
            for (s in resultDetails ?: emptyList()) {
                // Entries have the form "key:value"; trailing empty parts are dropped
                val arr = s.split(Regex(":"), 0).dropLastWhile { it.isEmpty() }.toTypedArray()

                // Only exact "key:value" pairs are kept: "Score:80" becomes Score to 80, while
                // "a:b:c" has three parts and "a:" has one part once its trailing empty string is
                // dropped, so both are skipped; a repeated key keeps its last value.
                if (arr.size == 2) {
                    bundle[arr[0]] = arr[1]
                }
            }

            return bundle
        }

    fun getHighLevelResultEnum(): HighLevelResultEnum? = HighLevelResultEnum.getEnumByString(highLevelResult)

    override fun toString(): String {
        // Only these five fields are printed; entryData, images and result details are left out.
        return "PersonEntryId: $personEntryId\nCurrentResult: $currentResult\nRequiredAction: $requiredAction\nIsFinished: $isFinished\nHasError: $isHasError\n"
    }

    fun getJourneyId(): String? {
        return personEntryId
    }

    fun getRequiredAction(): Action {
        return parseAction(requiredAction)
    }

    /**
     * Falls back to NONE when entryData or the entry is missing, so this gives Action.None rather
     * than null.
     */
    val nextRequiredAction: Action get() {
        val nextReqAction: String = entryData?.get(KEY_IEOS_NEXT_REQUIRED_ACTION) ?: NONE
        return parseAction(nextReqAction)
    }

    val tripleScanReason: HighLevelResultEnum? get() {
        val requiredAction = getRequiredAction()
        // While the required action is liveness, passive liveness or an NFC scan, no triple scan
        // reason is reported, whatever entryData holds.
        if (requiredAction == Action.Liveness ||
            requiredAction == Action.PassiveLiveness ||
            requiredAction == Action.NfcScan
        ) {
            return null
        }
        return getTripleScanResult()
    }

    val imageQualityCheck: ImageQualityCheck get() {
        // Each of the four checks is looked up by its dotted key; a missing entry or a null
        // entryData passes null to getEnumByString.
        return ImageQualityCheck(
            ImageQualityCheck.ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.GlareCheck")),
            ImageQualityCheck.ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.BlurCheck")),
            ImageQualityCheck.ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.LowResolutionCheck")),
            ImageQualityCheck.ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.FullDocumentInViewCheck"))
        )
    }

    private fun getTripleScanResult(): HighLevelResultEnum? {
        return HighLevelResultEnum.getEnumByString(entryData?.get("TripleScanReason"))
    }

    /**
     * value holds the server string for each result; getCurrentResultEnum matches on string
     * literals rather than on this field.
     */
    enum class CurrentResultEnum(val value: String) {
        CASE_UPDATE_FAILED("CaseUpdateFailed"),
        ERROR_SAVING_DATA("ErrorSavingData"),
        FAILED("Failed"),
        PASS("Pass"),
        PROCESSING_ERROR("ProcessingError"),
        SPECIFIED_ENTRY_NOT_FOUND("SpecifiedEntryNotFound")
    }
}

/**
 * Public key for the next action in entryData.
 */
const val KEY_IEOS_NEXT_REQUIRED_ACTION = "NextRequiredAction"

/**
 * Suffixes that mark the second and third attempts of an action.
 */
private const val SECOND_SCAN = "SECONDSCAN"
private const val THIRD_SCAN = "THIRDSCAN"

const val GENERAL = "GENERAL"
const val DATACHECKS = "DATACHECKS"
const val LIVENESS = "LIVENESS"
const val PASSIVE_LIVENESS = "PASSIVE_LIVENESS"
const val SELFIE = "SELFIE"
const val BACKSIDE = "BACKSIDE"
const val FRONTSIDE = "FRONTSIDE"
const val ADDRESS_DOCUMENT = "ADDRESSDOCUMENT"
const val NONE = "NONE"
const val NFCSCAN = "NFC"
const val UNKNOWN = "UNKNOWN"

/**
 * Example: "SELFIE:SECONDSCAN" gives Action.Selfie with the second attempt, isRetry true and
 * rawAction set to the full string, while "FRONTSIDE" gives Action.FrontSide on the first attempt.
 */
fun parseAction(action: String): Action {
    // The suffix of the raw action tells which attempt this is
    val attempted = when {
        // The second-scan suffix is tested first; a string with neither suffix counts as the first
        // attempt.
        action.endsWith(SECOND_SCAN) -> RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT
        action.endsWith(THIRD_SCAN) -> RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT
        else -> RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT
    }
    // substringBefore returns the whole string when there is no colon, and an unlisted base gives
    // Action.Unknown.
    val requiredAction = when (action.substringBefore(":")) {
        DATACHECKS -> Action.DataChecks
        LIVENESS -> Action.Liveness
        PASSIVE_LIVENESS -> Action.PassiveLiveness
        SELFIE -> Action.Selfie
        BACKSIDE -> Action.BackSide
        FRONTSIDE -> Action.FrontSide
        ADDRESS_DOCUMENT -> Action.AddressDocument
        NFCSCAN -> Action.NfcScan
        NONE -> Action.None
        else -> Action.Unknown
    }
    // Only the second and third attempts count as a retry.
    requiredAction.isRetry = (attempted == RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT || attempted == RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT)
    // rawAction keeps the string as received, suffix included.
    requiredAction.rawAction = action
    requiredAction.attempt = attempted
    return requiredAction
}
