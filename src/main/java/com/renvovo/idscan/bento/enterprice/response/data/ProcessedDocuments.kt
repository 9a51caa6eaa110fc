/*
 * Gson model of a processed document image that is also parcelable. writeToParcel writes
 * scanReference and then side, and createFromParcel reads them in the same order. Adding a field
 * means changing both methods.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A document image the server processed for the journey: its scan reference and the side or kind
 * of image.
 */
class ProcessedDocuments(
    @Expose @SerializedName("ScanReference") var scanReference: String? = null,
    @Expose @SerializedName("Side") var side: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scanReference)
        parcel.writeString(side)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProcessedDocuments> = object : Parcelable.Creator<ProcessedDocuments> {
            // Both fields are nullable, so a null written to the Parcel comes back as null.
            override fun createFromParcel(parcel: Parcel) = ProcessedDocuments(parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<ProcessedDocuments?> = arrayOfNulls(size)
        }
    }
}
