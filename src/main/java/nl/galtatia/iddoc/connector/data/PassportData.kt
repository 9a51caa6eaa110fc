/*
 * A mutable holder for the identity fields read from a document, plus its verification status,
 * which can be sent through an Android Parcel. A Parcel is read by position, so writeToParcel and
 * CREATOR must list the fields in the same order, and any of them may be null.
 */
package nl.galtatia.iddoc.connector.data

import android.os.Parcel
import android.os.Parcelable

class PassportData : Parcelable {
    var nameOfHolder: String? = null
    var primaryIdentifier: String? = null
    var secondaryIdentifier: String? = null
    var dateOfBirth: String? = null
    var dateOfExpiry: String? = null
    var issuingCountry: String? = null
    var nationality: String? = null
    var documentNumber: String? = null
    var documentCode: String? = null
    var personalNumber: String? = null
    var gender: String? = null
    var verificationStatus: VerificationStatus? = null
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(nameOfHolder)
        dest.writeString(primaryIdentifier)
        dest.writeString(secondaryIdentifier)
        dest.writeString(dateOfBirth)
        dest.writeString(dateOfExpiry)
        dest.writeString(issuingCountry)
        dest.writeString(nationality)
        dest.writeString(documentNumber)
        dest.writeString(documentCode)
        dest.writeString(personalNumber)
        dest.writeString(gender)
        // writeParcelable writes the class name before the object, and a single marker when the
        // value is null. The VerificationStatus writeToParcel adds nothing after its name.
        dest.writeParcelable(verificationStatus, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PassportData> = object : Parcelable.Creator<PassportData> {
            override fun createFromParcel(`in`: Parcel): PassportData {
                // This reads the eleven strings back in the order they were written, so a new
                // field must go at the same position in both methods.
                val dg1 = PassportData()
                dg1.nameOfHolder = `in`.readString()
                dg1.primaryIdentifier = `in`.readString()
                dg1.secondaryIdentifier = `in`.readString()
                dg1.dateOfBirth = `in`.readString()
                dg1.dateOfExpiry = `in`.readString()
                dg1.issuingCountry = `in`.readString()
                dg1.nationality = `in`.readString()
                dg1.documentNumber = `in`.readString()
                dg1.documentCode = `in`.readString()
                dg1.personalNumber = `in`.readString()
                dg1.gender = `in`.readString()
                // The PassportData class loader resolves the class name written in the parcel, so
                // the read side gets a new VerificationStatus instance, or null.
                dg1.verificationStatus = `in`.readParcelable(PassportData::class.java.classLoader)
                return dg1
            }

            override fun newArray(size: Int): Array<PassportData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
