/*
 * Unchecked exception with a fixed message saying the device lacks NFC.
 */
package com.pelmelin.core.exceptions

class NFCNotSupportedException : RuntimeException("The device does not have NFC capability")
