/*
 * Serializable document summary built through one of two public constructors. One sets the birth
 * and expiry dates and leaves EDLVersion null. The other sets EDLVersion and leaves both dates
 * null.
 */
package com.pelmelin.core.configuration

import java.io.Serializable

class DocumentInfo: Serializable {

    val documentCode: String
    val issuingCountry: String
    val dateOfBirth: String?
    val dateOfExpiry: String?
    val EDLVersion: String?

    private constructor(
            documentCode: String,
            issuingCountry: String,
            dateOfBirth: String?,
            dateOfExpiry: String?,
            EDLVersion: String?
    ) {
        // Only the two public constructors reach here, so callers can never set both dates and
        // EDLVersion at once.
        this.documentCode = documentCode
        this.issuingCountry = issuingCountry
        this.dateOfBirth = dateOfBirth
        this.dateOfExpiry = dateOfExpiry
        this.EDLVersion = EDLVersion
    }

    constructor(
            documentCode: String,
            issuingCountry: String,
            dateOfBirth: String?,
            dateOfExpiry: String?
    ): this(documentCode, issuingCountry, dateOfBirth, dateOfExpiry, null)

    constructor(
            documentCode: String,
            issuingCountry: String,
            EDLVersion: String?
    ): this(documentCode, issuingCountry, null, null, EDLVersion)
}
