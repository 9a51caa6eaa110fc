package com.pelmelin.core.configuration

/**
 * Order of year, month and day when dates are shown or typed; FormatUtils reads the position of
 * each letter pair in the name.
 */
enum class DateFormat {
    /**
     * Each name must stay three two-letter pairs for the position lookup.
     */
    YYMMDD, DDMMYY, MMDDYY, YYDDMM, DDYYMM, MMYYDD
}
