/*
 * Builds a document-upload request through a fluent builder in which each setter stores a value
 * and returns the same instance, so calls can be chained. Images, credentials, additional data
 * entries, metadata and flags build up in mutable fields. constructSendRequest copies them into a
 * RequestSend, and generateUploadJson serializes that object with Gson. At least one input image
 * must be added before either of those two methods is called.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.google.gson.Gson
import java.util.UUID

class RequestDocumentSend() {
    /**
     * Being a HashSet, entries equal under AdditionalDataEntry's equals are kept only once, and
     * insertion order is not preserved.
     */
    private val mAdditionalDataEntryList: HashSet<AdditionalDataEntry> = HashSet()
    private val metaDataList: HashSet<Metadata> = HashSet()
    private var mSource: Source = Source.ID_SCANNER
    private var mExtracted: Extracted = Extracted.NO
    private var mInputImages: MutableList<InputImage> = mutableListOf()
    private var mJourneyId: String? = null
    private var mCredentials: Credentials? = null
    private var mReturnImages: ReturnImages = ReturnImages.NO
    private var mIdentityMeansId: String? = null

    internal val source: Int get() = mSource.value
    internal val inputImages: List<InputImage> get() = mInputImages

    enum class ReturnImages(val value: Int) { NO(1), YES(0) }

    enum class Source(val value: Int) { ID_SCANNER(2), A4_SCANNER(3) }

    enum class Extracted(val value: Int) { YES(1), NO(0) }

    // Falls back to a fresh random id when no journey id was set
    private val journeyId get() = mJourneyId ?: UUID.randomUUID().toString()

    /**
     * Runs for both constructors, since the secondary one delegates to this(), so every request
     * carries the APIVersion entry with value 1.2.
     */
    init {
        addAdditionalData(API_VERSION_KEY, API_VERSION)
    }

    /**
     * Adds the bitmap as an image coded "WhiteImage", then stores the username and password as
     * Credentials.
     */
    constructor(documentImage: Bitmap, username: String, password: String) : this() {
        mInputImages.add(InputImage(documentImage, "WhiteImage"))
        setCredentials(username, password)
    }

    fun setCredentials(
        userName: String,
        password: String
    ) = this.also { mCredentials = Credentials(userName, password) }

    fun getCredentials() = mCredentials

    fun setCredentials(
        credentials: Credentials
    ) = this.also { mCredentials = credentials }

    fun setSource(
        source: Source
    ) = this.also { mSource = source }

    /**
     * Stores the caller's list itself rather than a copy, so later addInputImage or
     * setDocumentImage calls add to that same list.
     */
    fun setInputImages(mInputImages: MutableList<InputImage>) =
            this.also { this.mInputImages = mInputImages }

    fun addInputImage(inputImage: InputImage) = this.also { mInputImages.add(inputImage) }

    /**
     * Appends rather than replaces, so calling it twice leaves two "WhiteImage" entries, along
     * with any images added earlier.
     */
    fun setDocumentImage(
        documentImage: Bitmap
    ) = this.also { mInputImages.add(InputImage(documentImage, "WhiteImage")) }

    fun setSelfieImage(
        selfieImage: Bitmap
    ) = this.also { mInputImages.add(InputImage(selfieImage, "SelfiePhoto")) }

    fun setJourneyId(
        journeyId: String
    ) = this.also { mJourneyId = journeyId }

    /**
     * Fixes one random id now, so every later constructSendRequest call reuses it instead of
     * generating a new one.
     */
    fun setJourneyId() = this.also { mJourneyId = UUID.randomUUID().toString() }

    fun addAdditionalData(
        additionalDataEntry: AdditionalDataEntry
    ) = this.also { mAdditionalDataEntryList.add(additionalDataEntry) }

    fun addAdditionalData(
        key: String,
        value: String
    ) =
            this.also { mAdditionalDataEntryList.add(AdditionalDataEntry(key, value)) }

    fun addAdditionalDataList(
        additionalDataEntryList: List<AdditionalDataEntry>
    ) =
            this.also { mAdditionalDataEntryList.addAll(additionalDataEntryList) }

    fun addMetaDataList(list: List<Metadata>) = this.also { metaDataList.addAll(list) }

    fun addMetaData(metadata: Metadata) = this.also { metaDataList.add(metadata) }

    /**
     * The Metadata constructor takes action before type, the reverse of this method's parameter
     * order.
     */
    fun addMetaData(key: String, value: String, type: Metadata.Type, action: Action) =
            this.also { metaDataList.add(Metadata(key, value, action, type)) }

    fun generateUploadJson(): String = Gson()
        .toJson(constructSendRequest())

    fun setExtracted(
        extracted: Extracted
    ) = this.also { mExtracted = extracted }

    fun setReturnImages(
        returnImages: ReturnImages
    ) = this.also { mReturnImages = returnImages }

    /**
     * Adds a new "JourneyDefinitionId" entry rather than replacing one, so two calls with
     * different ids leave both entries in the set.
     */
    fun setJourneyDefinition(definition: JourneyDefinition) = this
            .also {
                mAdditionalDataEntryList.add(
                    AdditionalDataEntry(
                        "JourneyDefinitionId",
                        definition.journeyDefinitionId
                    )
                )
            }

    fun setJourneyDefinition(definitionId: String) = this
            .also {
                mAdditionalDataEntryList.add(
                    AdditionalDataEntry(
                        "JourneyDefinitionId",
                        definitionId
                    )
                )
            }

    internal fun constructSendRequest(): RequestSend {
        val requestSend = RequestSend()
        // An empty image list ends here with a NullPointerException, which also makes
        // generateUploadJson fail.
        if (mInputImages.size < 1) throw NullPointerException("InputImagesList is less that 1")

        requestSend.setInputImages(mInputImages)
        // The first image's code becomes the request code; for example, a request built with the
        // Bitmap constructor gets "WhiteImage".
        requestSend.code = inputImages[0].code ?: throw NullPointerException("Input image was null")

        requestSend.setAdditionalDataEntry(mAdditionalDataEntryList)
        requestSend.setImageSource(mSource)
        requestSend.setReturnImage(mReturnImages)
        requestSend.setIsDocumentExtracted(mExtracted)
        // If no journey id was set, this read creates a fresh UUID, so each call to
        // generateUploadJson sends a different id.
        requestSend.setPersonalEntryId(journeyId)
        requestSend.setMetadataList(metaDataList)
        // The identity means id is passed on only when setIdentityMeansId has been called.
        mIdentityMeansId?.let { requestSend.setIdentitiyMeansId(it) }

        return requestSend
    }

    fun setIdentityMeansId(identityMeansId: String): RequestDocumentSend = this.also { mIdentityMeansId = identityMeansId }

    companion object {
        private const val API_VERSION_KEY = "APIVersion"
        private const val API_VERSION = "1.2"
    }
}
