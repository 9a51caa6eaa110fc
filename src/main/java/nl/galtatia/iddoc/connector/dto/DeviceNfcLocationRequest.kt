/*
 * Gson maps both required, non-null strings to the JSON keys manufacturer and deviceModel, and
 * Serializable allows Java serialization.
 */
package nl.galtatia.iddoc.connector.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeviceNfcLocationRequest(
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("deviceModel")
    val deviceModel: String
) : Serializable
