package com.pelmelin.core.configuration

/**
 * Whether the chip read may use extended length APDUs.
 */
enum class ExtendedLengthAPDUPreference {
    /**
     * There is no forced-on value; AUTO is the most permissive.
     */
    DISABLED, AUTO
}
