package com.renvovo.idscan.bento.enterprice

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One Name/Value pair of a request's or a journey's AdditionalData. Equal by name and value, so a
 * set keeps one copy of an identical pair.
 */
data class AdditionalDataEntry(
    @Expose @SerializedName("Name") var name: String,
    @Expose @SerializedName("Value") var value: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as name then value. createFromParcel reads in the same order, so the two must
        // change together.
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdditionalDataEntry> = object : Parcelable.Creator<AdditionalDataEntry> {
            override fun createFromParcel(parcel: Parcel) =
                AdditionalDataEntry(parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int): Array<AdditionalDataEntry?> = arrayOfNulls(size)
        }
    }
}
