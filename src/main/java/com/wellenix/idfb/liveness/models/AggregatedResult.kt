/*
 * Parcelable result holding the final outcome, b, the per-action states and a failure reason. The
 * writer and CREATOR must use the same field order: the result name, b, the list size, each
 * ActionResultState, then the failure reason name.
 */
package com.wellenix.idfb.liveness.models

import android.os.Parcel
import android.os.Parcelable

data class AggregatedResult(
    var finalResult: Result = Result.Undefined,
    var b: String = "",
    var actionResultState: MutableList<ActionResultState> = mutableListOf(),
    var failureReason: FailureReason = FailureReason.NONE
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(finalResult.name)
        writeString(b)
        // The count lets the reader rebuild exactly that many states from the parcel.
        writeInt(actionResultState.size)
        actionResultState.forEach { it.writeToParcel(parcel, flags) }
        writeString(failureReason.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AggregatedResult> {
        override fun createFromParcel(parcel: Parcel): AggregatedResult {
            // valueOf throws IllegalArgumentException if the name matches no constant.
            val finalResult: Result = Result.valueOf(parcel.readString()!!)
            val b: String? = parcel.readString()
            val size: Int = parcel.readInt()
            val actionResultState: MutableList<ActionResultState> = MutableList(size) {
                ActionResultState.CREATOR.createFromParcel(parcel)
            }
            val failureReason: FailureReason = FailureReason.valueOf(parcel.readString()!!)

            // b!! throws if a null string was read.
            return AggregatedResult(finalResult, b!!, actionResultState, failureReason)
        }

        override fun newArray(size: Int): Array<AggregatedResult?> {
            return arrayOfNulls(size)
        }
    }
}
