/*
 * A Parcelable subclass of the model VerificationStatus that writes nothing to the parcel and
 * reads nothing from it. An instance rebuilt from a parcel comes only from the base class's
 * no-argument constructor, so none of the sender's state is carried across.
 */
package nl.galtatia.iddoc.connector.data

import android.os.Parcel
import android.os.Parcelable

public class VerificationStatus constructor(source: Parcel) : nl.galtatia.mrtd.model.VerificationStatus(),
    Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Do nothing.
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<nl.galtatia.mrtd.model.VerificationStatus?> =
            object : Parcelable.Creator<nl.galtatia.mrtd.model.VerificationStatus?> {
                override fun createFromParcel(`in`: Parcel): nl.galtatia.mrtd.model.VerificationStatus {
                    return VerificationStatus(`in`)
                }

                override fun newArray(size: Int): Array<nl.galtatia.mrtd.model.VerificationStatus?> {
                    return arrayOfNulls(size)
                }
            }
    }

}
