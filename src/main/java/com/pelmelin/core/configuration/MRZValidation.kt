/*
 * Three levels of MRZ validation: none, access control, or full.
 */
package com.pelmelin.core.configuration

enum class MRZValidation {
    NONE,

    ACCESS_CONTROL,

    FULL
}
