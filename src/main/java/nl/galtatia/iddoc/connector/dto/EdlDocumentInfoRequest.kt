/*
 * Gson maps these fields to the keys documentCode, issuingCountry and edlVersion. Every field is
 * nullable, and Serializable permits Java serialization.
 */
package nl.galtatia.iddoc.connector.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EdlDocumentInfoRequest(
    @SerializedName("documentCode") val documentCode: String?,
    @SerializedName("issuingCountry") val issuingCountry: String?,
    @SerializedName("edlVersion") val edlVersion: String?
): Serializable
