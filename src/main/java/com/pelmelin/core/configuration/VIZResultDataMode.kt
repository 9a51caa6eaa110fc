package com.pelmelin.core.configuration

/**
 * Defines the different ways to set which fields to be displayed on the VIZ result screen.
 */
enum class VIZResultDataMode {
    /**
     * Do not show any result data fields on the VIZ result screen.
     */
    NONE,

    /**
     * Show only the access control fields on the VIZ result screen.
     */
    ACCESS_CONTROL,

    /**
     * Show only the Advance Passenger Information fields on the VIZ result screen.
     */
    ADVANCE_PASSENGER_INFORMATION,

    /**
     * Show all result data fields on the VIZ result screen.
     */
    ALL
}
