package com.renvovo.idscan.bento.enterprice.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A pin for the journey server's connection: the hostname and the hash of its certificate's public
 * key, such as "sha256/AAAA...=".
 */
class Certificate(val hostname: String, var sha: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as hostname then sha, the order createFromParcel reads them back.
        parcel.writeString(hostname)
        parcel.writeString(sha)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Certificate> = object : Parcelable.Creator<Certificate> {
            // A null read becomes "", since both fields are non-null.
            override fun createFromParcel(parcel: Parcel) =
                Certificate(parcel.readString() ?: "", parcel.readString() ?: "")

            override fun newArray(size: Int): Array<Certificate?> = arrayOfNulls(size)
        }
    }
}
