/*
 * Like EdlDocumentInfoRequest, but it carries dateOfBirth and dateOfExpiry instead of a version.
 * All four fields are nullable strings, and no date format is checked here.
 */
package nl.galtatia.iddoc.connector.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class IcaoDocumentInfoRequest(
    @SerializedName("documentCode") val documentCode: String?,
    @SerializedName("issuingCountry") val issuingCountry: String?,
    @SerializedName("dateOfBirth") val dateOfBirth: String?,
    @SerializedName("dateOfExpiry") val dateOfExpiry: String?
) : Serializable
