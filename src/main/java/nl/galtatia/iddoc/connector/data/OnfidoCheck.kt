/*
 * Immutable status and result strings of an Onfido check that can be sent through an Android
 * Parcel.
 */
package nl.galtatia.iddoc.connector.data

import android.os.Parcel
import android.os.Parcelable

class OnfidoCheck(
        val status: String?,
        val result: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(status)
        dest.writeString(result)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads status and then result, the order writeToParcel writes them, and null strings come
     * back as null.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnfidoCheck> = object : Parcelable.Creator<OnfidoCheck> {
            override fun createFromParcel(`in`: Parcel): OnfidoCheck {
                return OnfidoCheck(`in`)
            }

            override fun newArray(size: Int): Array<OnfidoCheck?> {
                return arrayOfNulls(size)
            }
        }
    }
}
