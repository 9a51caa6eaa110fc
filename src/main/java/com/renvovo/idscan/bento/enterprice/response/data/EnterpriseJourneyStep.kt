/*
 * Gson model of one journey step that can also travel in a Parcel. writeToParcel writes action,
 * result and dateTime in that order, and createFromParcel reads them back in the same order. A
 * change to one method must be matched in the other.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One step a journey went through: its action, its result and when it ended.
 */
class EnterpriseJourneyStep(
    @Expose @SerializedName("Action") var action: String? = null,
    @Expose @SerializedName("Result") var result: String? = null,
    @Expose @SerializedName("DateTime") var dateTime: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        parcel.writeString(result)
        parcel.writeString(dateTime)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EnterpriseJourneyStep> = object : Parcelable.Creator<EnterpriseJourneyStep> {
            // readString can return null, which these nullable fields accept, so a null field
            // comes back as null.
            override fun createFromParcel(parcel: Parcel) =
                EnterpriseJourneyStep(parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<EnterpriseJourneyStep?> = arrayOfNulls(size)
        }
    }
}
