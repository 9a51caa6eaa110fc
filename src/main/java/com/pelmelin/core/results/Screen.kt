/*
 * Nine screens a Failure can name: one selection screen, five VIZ screens and three NFC screens.
 */
package com.pelmelin.core.results

public enum class Screen {
    DOCUMENT_SELECTION,
    VIZ_ANIMATION,
    VIZ_SCAN,
    VIZ_CONFIRMATION,
    VIZ_MANUAL_INPUT,
    VIZ_RESULT,
    NFC_ANIMATION,
    NFC_READ,
    NFC_RESULT
}
