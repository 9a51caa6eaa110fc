/*
 * How much NFC result data to show: none, simple, or all.
 */
package com.pelmelin.core.configuration

enum class NFCResultDataMode {
    NONE,
    SIMPLE,
    ALL
}
