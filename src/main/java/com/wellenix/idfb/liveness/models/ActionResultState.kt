package com.wellenix.idfb.liveness.models

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * This class contains information about each action.
 * It can be accessed through [AggregatedResult.actionResultState].
 *
 * @property action This value lets you know about the type of action (Check [Action]).
 * @property resultEvent This value lets you know about the end result of action (Check [ActionResult]).
 * @property timeSinceStart This value is the time since the Liveness Flow was started.
 * @property actionImage Image of the action, may be null.
 */
data class ActionResultState(
    @Expose @SerializedName("Action") var action: Action,
    @Expose @SerializedName("Result") var resultEvent: ActionResult,
    @Expose @SerializedName("TimeSinceStart") var timeSinceStart: Int,
    var actionImage: Bitmap? = null
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; changing one side without the
     * other corrupts every later field.
     */
    constructor(source: Parcel) : this(
        Action.get(source.readInt()),
        ActionResult.get(source.readInt()),
        source.readInt(),
        source.readParcelable(Bitmap::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The enums are stored by their numeric value, not by ordinal, so reordering the constants
        // keeps parcels readable.
        writeInt(action.value)
        writeInt(resultEvent.value)
        writeInt(timeSinceStart)
        // A null image is written too, and reading it back gives null.
        writeParcelable(actionImage, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActionResultState> = object : Parcelable.Creator<ActionResultState> {
            override fun createFromParcel(source: Parcel): ActionResultState = ActionResultState(source)
            override fun newArray(size: Int): Array<ActionResultState?> = arrayOfNulls(size)
        }
    }
}
