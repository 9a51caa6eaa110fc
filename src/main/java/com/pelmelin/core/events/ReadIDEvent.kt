/*
 * Base for named, timestamped events kept in an Android Bundle. Subclasses pass their name to the
 * protected constructor, add string attributes in their init blocks through addAttribute, and read
 * them back through getAttribute. The companion holds the Bundle keys and the fixed string values
 * stored under them. Two converters map the InternalDocumentType and PageType enums to those
 * values. The base constructor fills the Bundle before any subclass init runs, so subclass
 * attributes always land in a Bundle that already has the name and timestamp.
 */
package com.pelmelin.core.events

import android.os.Bundle

import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.PageType

/**
 * The constructor is protected, so instances come only from subclasses; the subclasses here each
 * pass their companion NAME.
 */
abstract class ReadIDEvent protected constructor(name: String) {

    /**
     * Built during base construction with the name and the wall-clock time in milliseconds since
     * the epoch; subclass init blocks then add to this same Bundle. It is exposed directly, so a
     * reader sees every key, including name and timestamp.
     */
    val attributes: Bundle = Bundle().apply {
        putString(KEY_NAME, name)
        putLong(KEY_TIMESTAMP, System.currentTimeMillis())
    }

    /**
     * The non-null assertion holds because the constructor always stores the name.
     */
    val name: String
        get() = getAttribute(KEY_NAME)!!

    /**
     * getLong would give 0 for a missing key, but this key is always set at construction.
     */
    val timestamp: Long
        get() = attributes.getLong(KEY_TIMESTAMP)

    /**
     * putString replaces any earlier value under the same key, so adding twice with one key keeps
     * only the last value.
     */
    protected fun addAttribute(key: String, attribute: String) {
        attributes.putString(key, attribute)
    }

    /**
     * Returns null for a key that was never added; getters for optional attributes return this as
     * is, while the others assert non-null.
     */
    protected fun getAttribute(key: String): String? {
        return attributes.getString(key)
    }

    /**
     * Folds the three identity card variants (TD1, TD2, CNIS) into identity_card; every other type
     * maps to its own value. It is a when expression with no else branch, so a new enum constant
     * fails compilation until it is mapped here.
     */
    protected fun internalDocumentTypeToString(internalDocumentType: InternalDocumentType): String {
        return when (internalDocumentType) {
            InternalDocumentType.IDENTITY_CARD_TD1,
            InternalDocumentType.IDENTITY_CARD_TD2,
            InternalDocumentType.CNIS -> VALUE_DOCUMENT_TYPE_IDENTITY_CARD
            InternalDocumentType.EU_DRIVING_LICENCE -> VALUE_DOCUMENT_TYPE_EU_DRIVING_LICENCE
            InternalDocumentType.DRIVING_LICENCE -> VALUE_DOCUMENT_TYPE_DRIVING_LICENCE
            InternalDocumentType.MACHINE_READABLE_VISA_TYPE_A -> VALUE_DOCUMENT_TYPE_MACHINE_READABLE_VISA_TYPE_A
            InternalDocumentType.MACHINE_READABLE_VISA_TYPE_B -> VALUE_DOCUMENT_TYPE_MACHINE_READABLE_VISA_TYPE_B
            InternalDocumentType.PASSPORT -> VALUE_DOCUMENT_TYPE_PASSPORT
        }
    }

    /**
     * Folds the TD1, TD2 and CNIS fronts into identity_card_front and their backs into
     * identity_card_back; for example, CNIS_BACK yields identity_card_back. Every other page type
     * maps to its own value.
     */
    protected fun pageTypeToString(pageType: PageType): String {
        return when (pageType) {
            PageType.PASSPORT_DATA_PAGE_BACK -> VALUE_PAGE_TYPE_PASSPORT_DATA_PAGE_BACK
            PageType.IDENTITY_CARD_TD1_FRONT,
            PageType.IDENTITY_CARD_TD2_FRONT,
            PageType.CNIS_FRONT -> VALUE_PAGE_TYPE_IDENTITY_CARD_FRONT
            PageType.IDENTITY_CARD_TD1_BACK,
            PageType.IDENTITY_CARD_TD2_BACK,
            PageType.CNIS_BACK -> VALUE_PAGE_TYPE_IDENTITY_CARD_BACK
            PageType.EU_DRIVING_LICENCE_FRONT -> VALUE_PAGE_TYPE_EU_DRIVING_LICENCE_FRONT
            PageType.DRIVING_LICENCE_FRONT -> VALUE_PAGE_TYPE_DRIVING_LICENCE_FRONT
            PageType.DRIVING_LICENCE_BACK -> VALUE_PAGE_TYPE_DRIVING_LICENCE_BACK
            PageType.MACHINE_READABLE_VISA_TYPE_A -> VALUE_PAGE_TYPE_MACHINE_READABLE_VISA_TYPE_A
            PageType.MACHINE_READABLE_VISA_TYPE_B -> VALUE_PAGE_TYPE_MACHINE_READABLE_VISA_TYPE_B
            PageType.PASSPORT_DATA_PAGE_FRONT -> VALUE_PAGE_TYPE_PASSPORT_DATA_PAGE_FRONT
        }
    }

    /**
     * KEY_ constants are Bundle keys, and VALUE_ constants are strings stored under them. Some
     * values repeat across groups: machine_readable_visa_type_a is both a document type and a page
     * type, and nfc_access_control_error is both an NFC reason and a second-capture reason. A
     * value alone therefore does not show which group it came from.
     */
    companion object {
        const val KEY_DOCUMENT_TYPE: String = "document_type"

        const val KEY_METHOD: String = "method"

        /**
         * Private, as is KEY_TIMESTAMP, so these two are read only through the name and timestamp
         * properties.
         */
        private const val KEY_NAME: String = "name"

        const val KEY_PAGE_TYPE: String = "page_type"

        const val KEY_REASON: String = "reason"

        const val KEY_RESULT: String = "result"

        const val KEY_SCREEN: String = "screen"

        private const val KEY_TIMESTAMP: String = "timestamp"

        const val VALUE_ANIMATION_METHOD_AUTO: String = "auto"

        const val VALUE_ANIMATION_METHOD_BUTTON: String = "button"

        const val VALUE_DOCUMENT_TYPE_DRIVING_LICENCE: String = "driving_licence"

        const val VALUE_DOCUMENT_TYPE_EU_DRIVING_LICENCE: String = "eu_driving_licence"

        const val VALUE_DOCUMENT_TYPE_IDENTITY_CARD: String = "identity_card"

        const val VALUE_DOCUMENT_TYPE_MACHINE_READABLE_VISA_TYPE_A: String =
            "machine_readable_visa_type_a"

        const val VALUE_DOCUMENT_TYPE_MACHINE_READABLE_VISA_TYPE_B: String =
            "machine_readable_visa_type_b"

        const val VALUE_DOCUMENT_TYPE_PASSPORT: String = "passport"

        const val VALUE_NFC_REASON_NFC_ACCESS_CONTROL_ERROR: String =
            "nfc_access_control_error"

        const val VALUE_NFC_REASON_NFC_ERROR: String = "nfc_error"

        const val VALUE_NFC_REASON_WRONG_DOCUMENT_TYPE: String = "wrong_document_type"

        const val VALUE_PAGE_TYPE_DRIVING_LICENCE_BACK: String = "driving_licence_back"

        const val VALUE_PAGE_TYPE_DRIVING_LICENCE_FRONT: String =
            "driving_licence_front"

        const val VALUE_PAGE_TYPE_EU_DRIVING_LICENCE_FRONT: String =
            "eu_driving_licence_front"

        const val VALUE_PAGE_TYPE_IDENTITY_CARD_BACK: String = "identity_card_back"

        const val VALUE_PAGE_TYPE_IDENTITY_CARD_FRONT: String = "identity_card_front"

        const val VALUE_PAGE_TYPE_MACHINE_READABLE_VISA_TYPE_A: String =
            "machine_readable_visa_type_a"

        const val VALUE_PAGE_TYPE_MACHINE_READABLE_VISA_TYPE_B: String =
            "machine_readable_visa_type_b"

        const val VALUE_PAGE_TYPE_PASSPORT_DATA_PAGE_BACK: String =
            "passport_data_page_back"

        const val VALUE_PAGE_TYPE_PASSPORT_DATA_PAGE_FRONT: String =
            "passport_data_page_front"

        const val VALUE_RESULT_CANCELLED: String = "cancelled"

        const val VALUE_RESULT_FAILED: String = "failed"

        const val VALUE_RESULT_PAUSED: String = "paused"

        const val VALUE_RESULT_SUCCEEDED: String = "succeeded"

        const val VALUE_SCREEN_DOCUMENT_SELECTION: String = "document_selection"

        const val VALUE_SCREEN_NFC_ANIMATION: String = "nfc_animation"

        const val VALUE_SCREEN_NFC_DATA_RESULT: String = "nfc_data_result"

        const val VALUE_SCREEN_NFC_FACE_IMAGE: String = "nfc_face_image"

        const val VALUE_SCREEN_NFC_HELP: String = "nfc_help"

        const val VALUE_SCREEN_NFC_READ: String = "nfc_read"

        const val VALUE_SCREEN_NFC_SECURITY_RESULT: String = "nfc_security_result"

        const val VALUE_SCREEN_NFC_SIGNATURE_IMAGE: String = "nfc_signature_image"

        const val VALUE_SCREEN_NFC_START: String = "nfc_start"

        const val VALUE_SCREEN_VIZ_ANIMATION: String = "viz_animation"

        const val VALUE_SCREEN_VIZ_CONFIRMATION: String = "viz_confirmation"

        const val VALUE_SCREEN_VIZ_DATA_RESULT: String = "viz_data_result"

        const val VALUE_SCREEN_VIZ_FACE_IMAGE: String = "viz_face_image"

        const val VALUE_SCREEN_VIZ_MANUAL_INPUT: String = "viz_manual_input"

        const val VALUE_SCREEN_VIZ_MRZ_IMAGE: String = "mrz_image"

        const val VALUE_SCREEN_VIZ_PERFORMANCE_RESULT: String =
            "viz_performance_result"

        const val VALUE_SCREEN_VIZ_PHOTOS_RESULT: String = "viz_photos_result"

        const val VALUE_SCREEN_VIZ_QR_CODE_IMAGE: String = "viz_qr_code_image"

        const val VALUE_SCREEN_VIZ_SCAN: String = "viz_scan"

        const val VALUE_SCREEN_VIZ_VIZ_IMAGE: String = "viz_image"

        const val VALUE_VERIFICATION_METHOD_LOCAL: String = "local"

        const val VALUE_VERIFICATION_METHOD_REMOTE: String = "remote"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_BOTH_SIDES_FLOW: String =
            "both_sides_flow"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_MISSING_MRZ: String =
            "missing_mrz"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_NFC_ACCESS_CONTROL_ERROR: String =
            "nfc_access_control_error"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_NO_NFC_CHIP: String =
            "no_nfc_chip"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_NO_NFC_SUPPORT: String =
            "no_nfc_support"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_PERSONAL_NUMBER_REQUIRED: String =
            "personal_number_required"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_SKIP_READING: String =
            "skip_reading"

        const val VALUE_VIZ_SECOND_CAPTURE_REASON_UNSUPPORTED_DOCUMENT: String =
            "unsupported_document"
    }

}
