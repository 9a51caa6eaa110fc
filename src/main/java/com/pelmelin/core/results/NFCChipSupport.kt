package com.pelmelin.core.results

/**
 * Whether a document is known to carry a chip that can be read.
 */
enum class NFCChipSupport {
    /**
     * UNKNOWN is the one value that gives no answer about the chip.
     */
    SUPPORTED, UNSUPPORTED, NO_NFC_CHIP, UNKNOWN
}
