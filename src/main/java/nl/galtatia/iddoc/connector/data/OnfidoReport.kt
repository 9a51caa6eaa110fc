/*
 * Immutable status and result strings of an Onfido report that can be sent through an Android
 * Parcel.
 */
package nl.galtatia.iddoc.connector.data

import android.os.Parcel
import android.os.Parcelable

class OnfidoReport(
        val status: String?,
        val result: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(status)
        dest.writeString(result)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnfidoReport> = object : Parcelable.Creator<OnfidoReport> {
            override fun createFromParcel(`in`: Parcel): OnfidoReport {
                return OnfidoReport(`in`)
            }

            override fun newArray(size: Int): Array<OnfidoReport?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads status and then result, the order writeToParcel writes them, and null strings come
     * back as null.
     */
    private constructor(`in`: Parcel) : this(`in`.readString(), `in`.readString())
}
