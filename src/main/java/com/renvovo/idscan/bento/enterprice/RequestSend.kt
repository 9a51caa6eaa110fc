/*
 * Holds the upload body that Gson serializes under the @SerializedName keys of its @Expose fields.
 * All fields except code are private and are changed through setters. The enum setters store each
 * enum's value, so the JSON carries those values rather than enum names. The list fields start
 * empty, and personEntryId and identityMeansId stay null until they are set.
 */
package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The body of journey/upload, filled by [RequestDocumentSend.constructSendRequest].
 */
class RequestSend {
    @Expose @SerializedName("InputImages") private var inputImages: List<InputImage> = listOf()
    @Expose @SerializedName("AdditionalData") private var additionalData: List<AdditionalDataEntry> = listOf()
    /**
     * Until the setters change them, source is ID_SCANNER, returnImages is NO and
     * isDocumentExtracted is NO.
     */
    @Expose @SerializedName("Source") private var source: Int = RequestDocumentSend.Source.ID_SCANNER.value
    @Expose @SerializedName("ReturnImages") private var returnImages: Int = RequestDocumentSend.ReturnImages.NO.value
    @Expose @SerializedName("IsDocumentExtracted") private var isDocumentExtracted: Int = RequestDocumentSend.Extracted.NO.value
    @Expose @SerializedName("PersonEntryId") private var personEntryId: String? = null
    @Expose @SerializedName("Metadata") private var metadata: List<Metadata> = listOf()
    @Expose @SerializedName("IdentityMeansId") private var identityMeansId: String? = null
    @Expose @SerializedName("code") var code: String? = null

    /**
     * toList builds a new list, so later changes to the caller's collection do not reach the body.
     */
    fun setInputImages(images: List<InputImage>) { inputImages = images.toList() }

    /**
     * Accepts any collection; a set of AdditionalDataEntry holds one copy of equal pairs and is
     * sent in its iteration order.
     */
    fun setAdditionalDataEntry(entries: Collection<AdditionalDataEntry>) { additionalData = entries.toList() }

    fun setImageSource(source: RequestDocumentSend.Source) { this.source = source.value }

    fun setReturnImage(returnImages: RequestDocumentSend.ReturnImages) { this.returnImages = returnImages.value }

    fun setIsDocumentExtracted(extracted: RequestDocumentSend.Extracted) { isDocumentExtracted = extracted.value }

    fun setPersonalEntryId(id: String) { personEntryId = id }

    fun setMetadataList(list: Collection<Metadata>) { metadata = list.toList() }

    fun setIdentitiyMeansId(id: String) { identityMeansId = id }
}
