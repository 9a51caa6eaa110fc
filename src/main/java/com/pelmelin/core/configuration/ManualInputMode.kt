/*
 * Which manual inputs are offered: none, MRZ only, CAN only, or all.
 */
package com.pelmelin.core.configuration

enum class ManualInputMode {
    NONE,
    MRZ_ONLY,
    CAN_ONLY,
    ALL
}
