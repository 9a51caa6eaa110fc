/*
 * Five document NFC positions: three passport, one identity card, one driving licence.
 */
package com.pelmelin.core.results

public enum class DocumentNFCLocation {
    PASSPORT_FRONT_MIDDLE,
    PASSPORT_FRONT_LOW,
    PASSPORT_INNER_BACK_MIDDLE,
    IDENTITY_CARD_MIDDLE,
    EU_DRIVING_LICENCE_MIDDLE
}
