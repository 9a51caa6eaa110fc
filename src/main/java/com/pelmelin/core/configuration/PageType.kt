package com.pelmelin.core.configuration

/**
 * Defines all document pages that the ReadID SDK supports.
 */
enum class PageType {
    /**
     * Front and back of the same document are separate values, so each side is handled
     * independently.
     */
    PASSPORT_DATA_PAGE_FRONT,

    PASSPORT_DATA_PAGE_BACK,

    IDENTITY_CARD_TD1_FRONT,

    IDENTITY_CARD_TD1_BACK,

    IDENTITY_CARD_TD2_FRONT,

    IDENTITY_CARD_TD2_BACK,

    CNIS_FRONT,

    CNIS_BACK,

    EU_DRIVING_LICENCE_FRONT,

    DRIVING_LICENCE_FRONT,

    DRIVING_LICENCE_BACK,

    MACHINE_READABLE_VISA_TYPE_A,

    MACHINE_READABLE_VISA_TYPE_B
}
