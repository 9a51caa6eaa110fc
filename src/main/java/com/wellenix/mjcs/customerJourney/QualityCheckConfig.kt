/*
 * Holds switches for five quality checks plus how long an error stays on screen, and lets the set
 * travel between components as a Parcelable. writeToParcel and createFromParcel must keep the same
 * field order, since the parcel carries only values, not names.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Parcel
import android.os.Parcelable

data class QualityCheckConfig(
    val enableBlur: Boolean = true,
    val enableGlare: Boolean = true,
    val enableDistance: Boolean = true,
    val enableAlert: Boolean = true,
    val enableBoundary: Boolean = true,
    val errorDisplayPeriodMilliseconds: Long = 1500
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as the Ints 1 or 0, and reading treats any nonzero value as true.
        parcel.writeInt(if (enableBlur) 1 else 0)
        parcel.writeInt(if (enableGlare) 1 else 0)
        parcel.writeInt(if (enableDistance) 1 else 0)
        parcel.writeInt(if (enableAlert) 1 else 0)
        parcel.writeInt(if (enableBoundary) 1 else 0)
        // Written last as a Long, so it is read last with readLong.
        parcel.writeLong(errorDisplayPeriodMilliseconds)
    }

    override fun describeContents() = 0

    /**
     * Android looks up the name CREATOR to rebuild instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<QualityCheckConfig> {
        override fun createFromParcel(parcel: Parcel): QualityCheckConfig {
            return QualityCheckConfig(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<QualityCheckConfig?> {
            return arrayOfNulls(size)
        }
    }
}
