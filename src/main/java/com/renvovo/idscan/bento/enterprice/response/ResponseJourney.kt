package com.renvovo.idscan.bento.enterprice.response

import android.os.Parcel
import android.os.Parcelable
import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry
import com.renvovo.idscan.bento.enterprice.response.data.EnterpriseJourneyStep
import com.renvovo.idscan.bento.enterprice.response.data.ProcessedDocuments
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Class which presents MJCS Journey completion details
 * @property  initiatedDateTime String Journey start datetime
 * @property  journeyId String Journey id of the journey
 * @property  highLevelResult High level result value of the journey
 * @property  highLevelResultDetails High level result reason values
 * @property  additionalData Additional data response entries
 * @property  referenceNumber Journey reference number
 */
class ResponseJourney(
    @Expose
    @SerializedName("InitiatedDateTime")
    var initiatedDateTime: String? = null,

    @Expose
    @SerializedName("JourneyId")
    var journeyId: String? = null,

    @Expose
    @SerializedName("HighLevelResult")
    var highLevelResult: String? = null,

    @Expose
    @SerializedName("HighLevelResultDetails")
    var highLevelResultDetails: List<String>? = null,

    @Expose
    @SerializedName("AdditionalData")
    var additionalData: List<AdditionalDataEntry>? = null,

    @Expose
    @SerializedName("ReferenceNumber")
    var referenceNumber: String? = null,

    @Expose
    @SerializedName("JourneySteps")
    var journeySteps: List<EnterpriseJourneyStep>? = null,

    @Expose
    @SerializedName("ProcessedDocuments")
    var processedDocuments: List<ProcessedDocuments>? = null
) : Parcelable {

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order without
     * the other corrupts every later field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.createTypedArrayList(AdditionalDataEntry.CREATOR),
        parcel.readString(),
        parcel.createTypedArrayList(EnterpriseJourneyStep.CREATOR),
        parcel.createTypedArrayList(ProcessedDocuments.CREATOR)
    )

    /**
     * Getter for High level result details map
     * @return  Map object key and value are the same as received in response
     */
    fun getResultDetailsMap(): Map<String, String> {
        val map = HashMap<String, String>()
        highLevelResultDetails?.forEach {

            // Splits on ":" and drops trailing empties. Only entries with exactly two parts are
            // kept. "Blur:Passed" maps Blur to Passed, while "Blur:" and "a:b:c" are skipped. A
            // repeated key keeps its last value.
            val parts = it.split(":".toRegex())
                .dropLastWhile { str ->
                    str.isEmpty()
                }
            parts.toTypedArray().let { array ->
                if (array.size == 2) {
                    map.put(array[0], array[1])
                }
            }
        }
        return map
    }

    /**
     * Function which grabs high result field and maps it into [HighLevelResultEnum]
     * @return [HighLevelResultEnum]
     */
    fun getHighLevelResultEnum() = HighLevelResultEnum.getEnumByString(highLevelResult)

    /**
     * Returns the first entry whose name matches. It returns null when nothing matches or
     * additionalData is null.
     */
    fun getAdditionalDataEntryByKey(key: String): AdditionalDataEntry? {
        additionalData?.forEach { entry ->
            if (entry.name == key) return entry
        }
        return null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(initiatedDateTime)
        parcel.writeString(journeyId)
        parcel.writeString(highLevelResult)
        // A null list is written as a marker and read back as null, so null and empty lists stay
        // distinct.
        parcel.writeStringList(highLevelResultDetails)
        parcel.writeTypedList(additionalData)
        parcel.writeString(referenceNumber)
        parcel.writeTypedList(journeySteps)
        parcel.writeTypedList(processedDocuments)
    }

    override fun describeContents(): Int {
        // 0 because no file descriptors are written.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseJourney> = object : Parcelable.Creator<ResponseJourney> {
            override fun createFromParcel(parcel: Parcel): ResponseJourney {
                return ResponseJourney(parcel)
            }

            override fun newArray(size: Int): Array<ResponseJourney?> {
                return arrayOfNulls(size)
            }
        }
    }
}
