/*
 * NFC access key built from an MRZ string, always for EU_DRIVING_LICENCE.
 */
package com.pelmelin.core.configuration

class EDLNFCAccessKey(val MRZ: String) : NFCAccessKey(DocumentType.EU_DRIVING_LICENCE)
