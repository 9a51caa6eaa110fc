/*
 * Holds three mutable internal reader settings with defaults; the extended-length APDU flag
 * defaults to null rather than false.
 */
package nl.galtatia.nfcjmrtd

internal class InternalConfiguration {
    var extendedLengthAPDUEnabled: Boolean? = null
    var nfcMinimalIsoDepTimeout = 0
    var extendedLengthMaxBufferBlockSize = 2000

}
