package nl.galtatia.iddoc.connector.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable holder for the data read from a document.
 */
class DocumentContent : Parcelable {
    /**
     * Returns the document content as [Parcelable]
     * @return document content
     */
    var documentContent: PassportData? = null


    /**
     * Writes the document content to a provided [Parcel]
     * @param dest the [Parcel] to write to
     * @param flags flags for packaging
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as a nested Parcelable, so a null content round-trips as null.
        dest.writeParcelable(documentContent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DocumentContent> = object : Parcelable.Creator<DocumentContent> {
            override fun createFromParcel(source: Parcel): DocumentContent {
                val documentContent = DocumentContent()
                // Must read in the same order and form that writeToParcel writes, or the parcel is
                // misread.
                val dg1: PassportData? = source.readParcelable(javaClass.classLoader)
                documentContent.documentContent = dg1
                return documentContent
            }

            override fun newArray(size: Int): Array<DocumentContent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
