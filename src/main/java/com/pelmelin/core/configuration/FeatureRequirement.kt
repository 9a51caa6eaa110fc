/*
 * Three levels of need for a feature: not required, preferred, required.
 */
package com.pelmelin.core.configuration

enum class FeatureRequirement {
    NOT_REQUIRED,

    PREFERRED,

    REQUIRED
}
