/*
 * Turns JSON objects into the mrtd model classes: document content, library and device details,
 * NFC, OCR and VIZ sessions, chip data and consolidated identity data. Each public parse method
 * takes one JSON object and builds its model by reading keys through small private helpers. Most
 * helpers treat an absent key and JSON null alike and return null, and most turn an unrecognised
 * enum name into a logged null. Images are not fetched here. They become ConnectorImage or
 * ConnectorFaceImage objects that hold the ConnectorConfiguration and a URL, which is either
 * resolved from the JSON or built from the session id and a fixed path. The object keeps no state
 * between calls, so the methods can be called in any order.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Log

import java.io.ByteArrayInputStream
import java.io.Serializable
import java.math.BigInteger
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.LinkedList
import java.util.TreeSet

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.ActiveAuthenticationResult
import nl.galtatia.mrtd.model.App
import nl.galtatia.mrtd.model.CAResult
import nl.galtatia.mrtd.model.CaptureMode
import nl.galtatia.mrtd.model.CategoryInfo
import nl.galtatia.mrtd.model.Chip
import nl.galtatia.mrtd.model.ChipType
import nl.galtatia.mrtd.model.ConsolidatedIdentityData
import nl.galtatia.mrtd.model.ConsolidatedValue
import nl.galtatia.mrtd.model.DeviceInfo
import nl.galtatia.mrtd.model.Dimension
import nl.galtatia.mrtd.model.DocumentContent
import nl.galtatia.mrtd.model.DocumentContentBuilder
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.EDLDocumentContent
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder
import nl.galtatia.mrtd.model.FaceImage
import nl.galtatia.mrtd.model.Feature
import nl.galtatia.mrtd.model.Features
import nl.galtatia.mrtd.model.HashMatchResult
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.model.Lib
import nl.galtatia.mrtd.model.MRTDConfiguration
import nl.galtatia.mrtd.model.MRZType
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.OCRConfiguration
import nl.galtatia.mrtd.model.OCRSession
import nl.galtatia.mrtd.model.QRCodeType
import nl.galtatia.mrtd.model.QualityCriteria
import nl.galtatia.mrtd.model.QualityCriterion
import nl.galtatia.mrtd.model.Rect
import nl.galtatia.mrtd.model.VIZImage
import nl.galtatia.mrtd.model.VIZImages
import nl.galtatia.mrtd.model.VIZOCRSession
import nl.galtatia.mrtd.model.VIZQRCodeSession
import nl.galtatia.mrtd.model.VIZSession
import nl.galtatia.mrtd.model.VerificationStatus

import org.jmrtd.Util
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DocumentFactory {
    /**
     * Returns null when the key is absent or holds JSON null, and otherwise the result of
     * optString, which gives a non-string value such as a number as its text. Most string fields
     * in this object are read through here, so "missing" and "null" are never told apart.
     */
    fun getStringOrNull(jsonObject: JSONObject, key: String): String? {
        return if (jsonObject.isNull(key)) {
            null
        } else {
            jsonObject.optString(key)
        }
    }

    /**
     * Returns null for an absent or JSON-null key, and also when the value is not an array,
     * because optJSONArray yields null in that case.
     */
    private fun getJsonArrayOrNull(jsonObject: JSONObject, key: String): JSONArray? {
        return if (jsonObject.isNull(key)) {
            null
        } else {
            jsonObject.optJSONArray(key)
        }
    }

    fun parseDocumentContent(
        connectorConfiguration: ConnectorConfiguration,
        json: JSONObject
    ): DocumentContent {
        // The builder is typed only as the common DocumentContentBuilder, so only shared fields
        // can be set until the smart casts below.
        val builder: DocumentContentBuilder<*, out DocumentContent> = when (getStringOrNull(json, "@odata.type")) {
            "#nl.galtatia.mrtd.model.ICAODocumentContent" -> ICAODocumentContentBuilder()
            "#nl.galtatia.mrtd.model.EDLDocumentContent" -> EDLDocumentContentBuilder()
            else -> throw IllegalArgumentException(
                "JSON data does not contain ICAODocumentContent or EDLDocumentContent"
            )
        }
        // The shared fields go in through the generic builder interface, so this call works for
        // either builder.
        fillCommonDocumentFields(builder, json)
        run {
            // getJSONArray and getJSONObject throw JSONException if "faceImages" is not an array
            // or one of its elements is not an object. That exception is not caught and leaves
            // this method.
            if (!json.isNull("faceImages")) {
                val faceImagesArray = json.getJSONArray("faceImages")
                for (i in 0 until faceImagesArray.length()) {
                    val faceImageJson = faceImagesArray.getJSONObject(i)
                    // parseFaceImage returns null when the entry has no usable "original" URL, and
                    // that null is still passed to the builder.
                    val faceImage = parseFaceImage(connectorConfiguration, faceImageJson)
                    builder.withFaceImage(faceImage)
                }
            }
            // Follows the same rules as the face images; an unresolvable "original" gives a null
            // signature image.
            if (!json.isNull("signatureImages")) {
                val signatureImagesArray = json.getJSONArray("signatureImages")
                for (j in 0 until signatureImagesArray.length()) {
                    val signatureImageJson = signatureImagesArray.getJSONObject(j)
                    val signatureImage =
                        parseSignatureImage(connectorConfiguration, signatureImageJson)
                    builder.withSignatureImage(signatureImage)
                }
            }
        }
        // The two type checks cannot both hold, because the builder comes from a single branch of
        // the when above. An ICAO builder is filled here and then falls through to the plain build
        // call at the end.
        if (builder is ICAODocumentContentBuilder) {
            fillIcaoDocumentFields(builder, json)
        }
        if (builder is EDLDocumentContentBuilder) {
            return parseEdlDocumentContent(builder, json)
        }
        return builder.build()
    }

    /**
     * Copies the fields that only ICAO documents have. placeOfBirthList and permanentAddress are
     * passed as null when absent. otherNames, in contrast, is set only when present, so the
     * builder keeps its own value for it otherwise.
     */
    private fun fillIcaoDocumentFields(builder: ICAODocumentContentBuilder, json: JSONObject) {
        builder.withDocumentCode(getStringOrNull(json, "documentCode"))
        builder.withGender(parseGender(json, "gender"))
        builder.withCustodianInformation(getStringOrNull(json, "custodian"))
        builder.withNationality(getStringOrNull(json, "nationality"))
        builder.withInterpretedNationality(getStringOrNull(json, "interpretedNationality"))
        builder.withUnicodeVersion(getStringOrNull(json, "unicodeVersion"))
        builder.withLDSVersion(getStringOrNull(json, "ldsVersion"))
        builder.withMRZString(getStringOrNull(json, "MRZString"))
        builder.withMRZPrimaryIdentifier(getStringOrNull(json, "mrzPrimaryIdentifier"))
        builder.withMRZSecondaryIdentifier(getStringOrNull(json, "mrzSecondaryIdentifier"))
        builder.withPlaceOfBirth(parseStringList(getJsonArrayOrNull(json, "placeOfBirthList")))
        builder.withProfession(getStringOrNull(json, "profession"))
        builder.withPermanentAddress(parseStringList(getJsonArrayOrNull(json, "permanentAddress")))
        builder.withTelephone(getStringOrNull(json, "telephone"))
        builder.withTitle(getStringOrNull(json, "title"))
        val otherNames = parseStringList(getJsonArrayOrNull(json, "otherNames"))
        if (otherNames != null) {
            builder.withOtherNames(otherNames)
        }
    }

    /**
     * Fills the fields that only EDL documents have, adds each category in array order, then
     * builds. "ldsVersion" is read here under the same key the ICAO path uses.
     */
    private fun parseEdlDocumentContent(
        builder: EDLDocumentContentBuilder,
        json: JSONObject
    ): EDLDocumentContent {
        builder.withCountryOfBirth(getStringOrNull(json, "countryOfBirth"))
        builder.withIssuingAuthority(getStringOrNull(json, "issuingAuthority"))
        builder.withNameOfHolderAlt1(getStringOrNull(json, "nameOfHolderAlt1"))
        builder.withNameOfHolderAlt2(getStringOrNull(json, "nameOfHolderAlt2"))
        builder.withPlaceOfBirth(getStringOrNull(json, "placeOfBirth"))
        builder.withPlaceOfBirthAlt(getStringOrNull(json, "placeOfBirthAlt"))
        builder.withSAIString(getStringOrNull(json, "SAIString"))
        builder.withSAIType(getStringOrNull(json, "SAIType"))
        builder.withLDSVersion(getStringOrNull(json, "ldsVersion"))
        for (categoryInfo in parseCategories(json)) {
            builder.withCategory(categoryInfo)
        }
        return builder.build()
    }

    /**
     * Always returns a list, which is empty when "categories" is missing or is not an array.
     * Elements that are not JSON objects are skipped silently. An entry that throws JSONException
     * while it is built, such as from a date read, is logged and skipped, so the remaining entries
     * still load. The plain text fields use optString, so they become empty strings rather than
     * null when absent.
     */
    private fun parseCategories(jsonObject: JSONObject): List<CategoryInfo> {
        val categories: MutableList<CategoryInfo> = ArrayList()
        val categoriesArray = jsonObject.optJSONArray("categories") ?: return categories
        for (i in 0 until categoriesArray.length()) {
            val categoryJson = categoriesArray.optJSONObject(i)
            if (categoryJson != null) {
                try {
                    val categoryInfo = CategoryInfo(
                        categoryJson.optString("category"),
                        categoryJson.optString("dateOfIssuance"),
                        JsonUtils.readDate(categoryJson, "fullDateOfIssuance"),
                        categoryJson.optString("interpretedDateOfIssuance"),
                        categoryJson.optString("dateOfExpiry"),
                        JsonUtils.readDate(categoryJson, "fullDateOfExpiry"),
                        categoryJson.optString("interpretedDateOfExpiry")
                    )
                    categories.add(categoryInfo)
                } catch (e: JSONException) {
                    Log.e(
                        "DocumentFactory",
                        "Unable to parse date String, skip that entry and continue."
                    )
                }
            }
        }
        return categories
    }

    /**
     * The URL comes from "original" resolved against the configured base URL. Without a resolvable
     * URL no image object is created, and null is returned even when mime type and size are
     * present.
     */
    private fun parseFaceImage(
        connectorConfiguration: ConnectorConfiguration,
        jsonFaceImage: JSONObject
    ): FaceImage? {
        val colorSpace = parseColorSpace(jsonFaceImage)
        val sourceType = parseSourceType(jsonFaceImage)
        val mimeType = getStringOrNull(jsonFaceImage, "mimeType")
        // optInt gives 0 for an absent or non-numeric width or height, so such an image reports a
        // size of 0 by 0.
        val width = jsonFaceImage.optInt("width")
        val height = jsonFaceImage.optInt("height")
        val originalUrl =
            resolveImageUrl(connectorConfiguration.baseURL, getStringOrNull(jsonFaceImage, "original"))
        return if (originalUrl != null) ConnectorFaceImage(
            connectorConfiguration,
            width,
            height,
            mimeType,
            colorSpace,
            sourceType,
            originalUrl
        ) else null
    }

    /**
     * The four version and code strings may each be null. The OCR and MRTD configurations are set
     * only when their sub-objects exist, so without them the Lib keeps what its constructor gave
     * it.
     */
    fun parseLib(jsonLib: JSONObject): Lib {
        val lib = Lib()
        lib.coreVersion = getStringOrNull(jsonLib, "coreVersion")
        lib.mobileCountryCode = getStringOrNull(jsonLib, "mobileCountryCode")
        lib.ocrVersion = getStringOrNull(jsonLib, "ocrVersion")
        lib.nfcVersion = getStringOrNull(jsonLib, "nfcVersion")
        val ocrConfiguration = parseOcrConfiguration(jsonLib)
        if (ocrConfiguration != null) {
            lib.setOCRConfiguration(ocrConfiguration)
        }
        val mrtdConfiguration = parseMrtdConfiguration(jsonLib)
        if (mrtdConfiguration != null) {
            lib.setMRTDConfiguration(mrtdConfiguration)
        }
        return lib
    }

    /**
     * Every part of the session is optional, and each is set only when its key holds an object,
     * array or string. An unknown documentType name prints a stack trace and leaves the type
     * unset, rather than failing the whole session.
     */
    fun parseNfcSession(jsonNfcSession: JSONObject): NFCSession {
        val nfcSession = NFCSession()
        val accessControlStatusJson = jsonNfcSession.optJSONObject("accessControlStatus")
        if (accessControlStatusJson != null) {
            nfcSession.setAccessControlStatus(parseAccessControlStatus(accessControlStatusJson))
        }
        val documentTypeName = getStringOrNull(jsonNfcSession, "documentType")
        if (documentTypeName != null) {
            try {
                nfcSession.setDocumentType(DocumentType.valueOf(documentTypeName))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        val featuresArray = jsonNfcSession.optJSONArray("features")
        if (featuresArray != null) {
            // A HashSet collapses duplicate feature names and does not keep the array order.
            val features: MutableSet<String> = HashSet()
            for (i in 0 until featuresArray.length()) {
                val feature = featuresArray.getString(i)
                features.add(feature)
            }
            nfcSession.setFeatures(features)
        }
        val verificationStatusJson = jsonNfcSession.optJSONObject("verificationStatus")
        if (verificationStatusJson != null) {
            nfcSession.setVerificationStatus(parseVerificationStatus(verificationStatusJson))
        }
        return nfcSession
    }

    /**
     * An unknown mrzType name is logged and becomes null here, unlike in parseOcrSession where it
     * throws. mrz may also be null, independently of the type.
     */
    private fun parseVizOcrSession(jsonVIZOCRSession: JSONObject): VIZOCRSession {
        val mrz = getStringOrNull(jsonVIZOCRSession, "mrz")
        val mrzTypeName = getStringOrNull(jsonVIZOCRSession, "mrzType")
        val mrzType = if (mrzTypeName != null) parseMrzType(mrzTypeName) else null
        return VIZOCRSession(
            mrzType,
            mrz
        )
    }

    /**
     * An unknown qrCodeType name is logged and becomes null; qrResult may be null independently.
     */
    private fun parseVizQrCodeSession(jsonVIZQRCodeSession: JSONObject): VIZQRCodeSession {
        val qrResult = getStringOrNull(jsonVIZQRCodeSession, "qrResult")
        val qrCodeTypeName = getStringOrNull(jsonVIZQRCodeSession, "qrCodeType")
        val qrCodeType = if (qrCodeTypeName != null) parseQrCodeType(qrCodeTypeName) else null
        return VIZQRCodeSession(
            qrCodeType,
            qrResult
        )
    }

    /**
     * Each image JSON supplies only mime type and size. The URL is not read from it but built from
     * sessionId by buildImagePath, so sessionId must be the id under which this session's images
     * are addressed.
     */
    fun parseVizSession(
        connectorConfiguration: ConnectorConfiguration,
        sessionId: String,
        jsonVIZSession: JSONObject
    ): VIZSession {
        val vizSession = VIZSession()
        run {
            val frontImageJson = jsonVIZSession.optJSONObject("frontImage")
            if (frontImageJson != null) {
                vizSession.setFrontImage(
                    parseImage(
                        connectorConfiguration,
                        frontImageJson,
                        ImageType2.VIZ_FRONT,
                        sessionId
                    )
                )
            }
        }
        // A missing or non-object backImage leaves the back image unset, so a session with only a
        // front image is accepted.
        val backImageJson = jsonVIZSession.optJSONObject("backImage")
        if (backImageJson != null) {
            vizSession.setBackImage(
                parseImage(
                    connectorConfiguration,
                    backImageJson,
                    ImageType2.VIZ_BACK,
                    sessionId
                )
            )
        }
        return vizSession
    }

    /**
     * Each of the three slots stays null when its key is missing or is not an object. The
     * ImageType2 passed for each slot picks the fixed path its image URL gets.
     */
    fun parseVizImages(
        connectorConfiguration: ConnectorConfiguration,
        sessionId: String,
        jsonVIZImages: JSONObject
    ): VIZImages {
        var vizCustom: VIZImage? = null
        var vizFront: VIZImage? = null
        var vizBack: VIZImage? = null
        run {
            val vizFrontJson = jsonVIZImages.optJSONObject("vizFront")
            if (vizFrontJson != null) {
                vizFront = parseVizImage(
                    connectorConfiguration,
                    sessionId,
                    vizFrontJson,
                    ImageType2.VIZ_IMAGE_FRONT
                )
            }
        }
        val vizBackJson = jsonVIZImages.optJSONObject("vizBack")
        if (vizBackJson != null) {
            vizBack = parseVizImage(
                connectorConfiguration,
                sessionId,
                vizBackJson,
                ImageType2.VIZ_IMAGE_BACK
            )
        }
        val vizCustomJson = jsonVIZImages.optJSONObject("vizCustom")
        if (vizCustomJson != null) {
            vizCustom = parseVizImage(
                connectorConfiguration,
                sessionId,
                vizCustomJson,
                ImageType2.VIZ_IMAGE_CUSTOM
            )
        }
        // The constructor order is front, back, custom, which differs from the order in which the
        // locals are declared.
        return VIZImages(
            vizFront,
            vizBack,
            vizCustom
        )
    }

    /**
     * The quality criteria come from "qualityCriteria" and the features from "features". Each part
     * is null when its key is absent.
     */
    private fun parseVizImage(
        connectorConfiguration: ConnectorConfiguration,
        sessionId: String,
        jsonVIZImage: JSONObject,
        imageType: ImageType2
    ): VIZImage {
        val description = getStringOrNull(jsonVIZImage, "description")
        val captureModeName = getStringOrNull(jsonVIZImage, "captureMode")
        // An unknown captureMode name is logged and yields null, and the rest of the image is
        // still built.
        val captureMode =
            if (captureModeName != null) parseCaptureMode(captureModeName) else null
        val qualityCriteriaJson = jsonVIZImage.optJSONObject("qualityCriteria")
        val qualityCriteria = if (qualityCriteriaJson != null) parseQualityCriteria(qualityCriteriaJson) else null
        val featuresJson = jsonVIZImage.optJSONObject("features")
        val features = if (featuresJson != null) parseFeatures(featuresJson) else null
        val imageJson = jsonVIZImage.optJSONObject("image")
        // "image" supplies only mime type and size; its URL comes from imageType and sessionId.
        val image =
            if (imageJson != null) parseImage(connectorConfiguration, imageJson, imageType, sessionId) else null
        val ocrSessionJson = jsonVIZImage.optJSONObject("ocrSession")
        val ocrSession = if (ocrSessionJson != null) parseVizOcrSession(ocrSessionJson) else null
        val qrCodeSessionJson = jsonVIZImage.optJSONObject("qrCodeSession")
        val qrCodeSession = if (qrCodeSessionJson != null) parseVizQrCodeSession(qrCodeSessionJson) else null
        return VIZImage(
            description,
            captureMode,
            qualityCriteria,
            features,
            image,
            ocrSession,
            qrCodeSession
        )
    }

    /**
     * Returns null unless both "mrzType" and "mrz" are present, so an MRZ image on its own never
     * produces a session. MRZType.valueOf has no catch here, so an unknown mrzType name throws
     * IllegalArgumentException to the caller instead of being logged as in parseVizOcrSession.
     */
    fun parseOcrSession(
        connectorConfiguration: ConnectorConfiguration,
        sessionId: String,
        jsonOCRSession: JSONObject
    ): OCRSession? {
        var ocrSession: OCRSession? = null
        val mrz = getStringOrNull(jsonOCRSession, "mrz")
        val mrzTypeName = getStringOrNull(jsonOCRSession, "mrzType")
        val mrzType = if (mrzTypeName != null) MRZType.valueOf(mrzTypeName) else null
        val mrzImageJson = jsonOCRSession.optJSONObject("mrzImage")
        // The image is built before the null checks, so it is created even when the session is
        // then discarded.
        val mrzImage =
            if (mrzImageJson != null) parseImage(connectorConfiguration, mrzImageJson, ImageType2.MRZ, sessionId) else null
        if (mrzType != null) {
            if (mrz != null) {
                ocrSession = OCRSession.withMRZ(
                    mrzType,
                    mrz,
                    mrzImage
                )
            }
        }
        return ocrSession
    }

    /**
     * Follows the same rules as parseFaceImage without colour space and source. Width and height
     * default to 0, and null is returned when "original" cannot be resolved.
     */
    private fun parseSignatureImage(
        connectorConfiguration: ConnectorConfiguration,
        jsonSignatureImage: JSONObject
    ): Image? {
        val mimeType = getStringOrNull(jsonSignatureImage, "mimeType")
        val width = jsonSignatureImage.optInt("width")
        val height = jsonSignatureImage.optInt("height")
        val originalUrl =
            resolveImageUrl(connectorConfiguration.baseURL, getStringOrNull(jsonSignatureImage, "original"))
        return if (originalUrl != null) ConnectorImage(
            connectorConfiguration,
            width,
            height,
            mimeType,
            originalUrl
        ) else null
    }

    /**
     * Turns the text of an "original" field into a URL, or returns null for null input. Text
     * starting with "http", which also covers "https", is used as it is. Any other text is
     * appended to the base URL's text, with one leading slash dropped first. For example, with a
     * base whose text ends in "/api/", both "/img/7" and "img/7" give ".../api/img/7". A malformed
     * result prints a stack trace and yields null.
     */
    fun resolveImageUrl(baseUrl: URL, imageUrl: String?): URL? {
        return if (imageUrl != null) {
            try {
                if (imageUrl.startsWith("http")) {
                    URL(imageUrl)
                } else if (imageUrl.startsWith("/")) {
                    // Dropping the leading slash keeps a base that ends in a slash from producing
                    // a double slash.
                    URL(baseUrl.toString() + imageUrl.substring(1))
                } else {
                    URL(baseUrl.toString() + imageUrl)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                null
            }
        } else null
    }

    /**
     * Copies three strings; each is null when its key is absent or JSON null.
     */
    fun parseApp(jsonApp: JSONObject): App {
        val app = App()
        app.appVersion = getStringOrNull(jsonApp, "appVersion")
        app.customerName = getStringOrNull(jsonApp, "customerName")
        app.packageName = getStringOrNull(jsonApp, "packageName")
        return app
    }

    /**
     * optBoolean and optInt give false and 0 for absent or unreadable keys, so a missing
     * maxTransceiveLength reads as 0. The key for the OS version is spelled "OSVersion".
     */
    fun parseDeviceInfo(jsonDeviceInfo: JSONObject): DeviceInfo {
        val deviceInfo = DeviceInfo()
        deviceInfo.brand = getStringOrNull(jsonDeviceInfo, "brand")
        deviceInfo.setExtendedLengthApduSupported(jsonDeviceInfo.optBoolean("extendedLengthApduSupported"))
        deviceInfo.manufacturer = getStringOrNull(jsonDeviceInfo, "manufacturer")
        deviceInfo.maxTransceiveLength = jsonDeviceInfo.optInt("maxTransceiveLength")
        deviceInfo.model = getStringOrNull(jsonDeviceInfo, "model")
        deviceInfo.osVersion = getStringOrNull(jsonDeviceInfo, "OSVersion")
        deviceInfo.platform = getStringOrNull(jsonDeviceInfo, "platform")
        return deviceInfo
    }

    /**
     * Chip types go into a TreeSet, which drops duplicates and orders the types by enum
     * declaration rather than by array position. An unknown name is logged and skipped without
     * stopping the loop. chipTypes is assigned only when the array exists, and chipRead is false
     * when absent.
     */
    fun parseChip(jsonChip: JSONObject): Chip {
        val chip = Chip()
        val chipTypesArray = jsonChip.optJSONArray("chipTypes")
        if (chipTypesArray != null) {
            val chipTypes: MutableSet<ChipType> = TreeSet()
            for (i in 0 until chipTypesArray.length()) {
                try {
                    val chipTypeName = chipTypesArray.optString(i)
                    if (chipTypeName != null) {
                        chipTypes.add(ChipType.valueOf(chipTypeName))
                    }
                } catch (e: IllegalArgumentException) {
                    Log.e(
                        "DocumentFactory",
                        "Unable to parse ChipType String, skip that entry and continue."
                    )
                }
            }
            chip.chipTypes = chipTypes
        }
        chip.setChipRead(jsonChip.optBoolean("chipRead"))
        return chip
    }

    /**
     * Each field is added only when consolidateValue finds a value, a source type and a source
     * name together. A value that lacks its source keys is therefore dropped. The keys follow one
     * pattern: the value key, then the same key with "Source" appended, then with "SourceName"
     * appended.
     */
    fun parseConsolidatedIdentityData(jsonObject: JSONObject): ConsolidatedIdentityData {
        val result = ConsolidatedIdentityData()
        consolidateStringValue(
            jsonObject,
            "documentCode",
            "documentCodeSource",
            "documentCodeSourceName"
        )?.let { result.contributeToDocumentCode(it) }
        consolidateStringValue(
            jsonObject,
            "documentNumber",
            "documentNumberSource",
            "documentNumberSourceName"
        )?.let { result.contributeToDocumentNumber(it) }
        consolidateStringValue(
            jsonObject,
            "dateOfExpiry",
            "dateOfExpirySource",
            "dateOfExpirySourceName"
        )?.let { result.contributeToDateOfExpiry(it) }
        consolidateStringValue(
            jsonObject,
            "issuingCountry",
            "issuingCountrySource",
            "issuingCountrySourceName"
        )?.let { result.contributeToIssuingCountry(it) }
        consolidateStringValue(
            jsonObject,
            "primaryIdentifier",
            "primaryIdentifierSource",
            "primaryIdentifierSourceName"
        )?.let { result.contributeToPrimaryIdentifier(it) }
        consolidateStringValue(
            jsonObject,
            "secondaryIdentifier",
            "secondaryIdentifierSource",
            "secondaryIdentifierSourceName"
        )?.let { result.contributeToSecondaryIdentifier(it) }
        consolidateStringValue(
            jsonObject,
            "nameOfHolder",
            "nameOfHolderSource",
            "nameOfHolderSourceName"
        )?.let { result.contributeToNameOfHolder(it) }
        consolidateStringValue(
            jsonObject,
            "personalNumber",
            "personalNumberSource",
            "personalNumberSourceName"
        )?.let { result.contributeToPersonalNumber(it) }
        consolidateStringValue(
            jsonObject,
            "placeOfBirth",
            "placeOfBirthSource",
            "placeOfBirthSourceName"
        )?.let { result.contributeToPlaceOfBirth(it) }
        consolidateStringValue(
            jsonObject,
            "dateOfBirth",
            "dateOfBirthSource",
            "dateOfBirthSourceName"
        )?.let { result.contributeToDateOfBirth(it) }
        // Gender goes through parseGender, so an unknown gender name is logged and the field is
        // skipped.
        consolidateGenderValue(
            jsonObject,
            "gender",
            "genderSource",
            "genderSourceName"
        )?.let { result.contributeToGender(it) }
        consolidateStringValue(
            jsonObject,
            "nationality",
            "nationalitySource",
            "nationalitySourceName"
        )?.let { result.contributeToNationality(it) }
        // Each status field has its own enum type: chipVerification uses Status,
        // chipCloneDetection uses OptionalStatus, visualVerification uses ApprovalStatus and
        // selfieVerificationStatus uses MandatoryStatus. Pairing a key with the wrong parser would
        // make valueOf reject names that are valid for that key.
        consolidateStatusValue(
            jsonObject,
            "chipVerification",
            "chipVerificationSource",
            "chipVerificationSourceName"
        )?.let { result.contributeToChipVerification(it) }
        consolidateOptionalStatusValue(
            jsonObject,
            "chipCloneDetection",
            "chipCloneDetectionSource",
            "chipCloneDetectionSourceName"
        )?.let { result.contributeToChipCloneDetection(it) }
        consolidateApprovalStatusValue(
            jsonObject,
            "visualVerification",
            "visualVerificationSource",
            "visualVerificationSourceName"
        )?.let { result.contributeToVisualVerification(it) }
        consolidateMandatoryStatusValue(
            jsonObject,
            "selfieVerificationStatus",
            "selfieVerificationStatusSource",
            "selfieVerificationStatusSourceName"
        )?.let { result.contributeToSelfieVerificationStatus(it) }
        consolidateStringValue(
            jsonObject,
            "selfieVerificationProfile",
            "selfieVerificationProfileSource",
            "selfieVerificationProfileSourceName"
        )?.let { result.contributeToSelfieVerificationProfile(it) }
        return result
    }

    /**
     * This and the next four wrappers differ only in how the value key is parsed; the source keys
     * are handled the same way in consolidateValue.
     */
    private fun consolidateGenderValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<ICAODocumentContent.Gender>? {
        val value: ICAODocumentContent.Gender? = parseGender(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    private fun consolidateStringValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<String>? {
        val value: String? = getStringOrNull(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    private fun consolidateStatusValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<ConsolidatedIdentityData.Status>? {
        val value: ConsolidatedIdentityData.Status? = parseStatus(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    private fun consolidateOptionalStatusValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<ConsolidatedIdentityData.OptionalStatus>? {
        val value: ConsolidatedIdentityData.OptionalStatus? = parseOptionalStatus(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    private fun consolidateMandatoryStatusValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<ConsolidatedIdentityData.MandatoryStatus>? {
        val value: ConsolidatedIdentityData.MandatoryStatus? = parseMandatoryStatus(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    private fun consolidateApprovalStatusValue(
        json: JSONObject,
        valueKey: String,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<ConsolidatedIdentityData.ApprovalStatus>? {
        val value: ConsolidatedIdentityData.ApprovalStatus? = parseApprovalStatus(json, valueKey)
        return consolidateValue(json, value, sourceKey, sourceNameKey)
    }

    /**
     * Builds a ConsolidatedValue only when value, source type and source name are all non-null.
     * The source type must be the exact name of a ConsolidatedValue.SourceType constant; otherwise
     * the key and its text are logged and null is returned. The confidence is fixed at 1.0f
     * because none is read from the JSON. For example, a documentNumber that has a source name but
     * no "documentNumberSource" returns null and contributes nothing.
     */
    private fun <T : Serializable?> consolidateValue(
        json: JSONObject,
        value: T?,
        sourceKey: String,
        sourceNameKey: String,
    ): ConsolidatedValue<T>? {
        val sourceType: String? = getStringOrNull(json, sourceKey)
        val sourceName: String? = getStringOrNull(json, sourceNameKey)
        if (value == null || sourceType == null || sourceName == null) {
            return null
        }
        try {
            val type = ConsolidatedValue.SourceType.valueOf(sourceType)
            val source = ConsolidatedValue.Source(type, sourceName)
            return ConsolidatedValue(value, 1.0f, source)
        } catch (e: IllegalArgumentException) {
            Log.e(
                "DocumentFactory",
                "Error parsing ConsolidatedValue.SourceType (\"" + sourceKey + "\"): " + sourceType
            )
        }
        return null
    }

    /**
     * An unknown name is logged and gives null, so the caller keeps going with no MRZ type.
     */
    private fun parseMrzType(vizOCRSessionMRZType: String): MRZType? {
        return try {
            MRZType.valueOf(vizOCRSessionMRZType)
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Error parsing MRZType: $vizOCRSessionMRZType")
            null
        }
    }

    /**
     * Each of the four features is null when its key is absent or not an object.
     */
    private fun parseFeatures(jsonFeatures: JSONObject): Features {
        var faceImageFeature: Feature? = null
        var mrzFeature: Feature? = null
        var qrCodeFeature: Feature? = null
        var documentFeature: Feature? = null
        run {
            val faceImageJson = jsonFeatures.optJSONObject("faceImage")
            if (faceImageJson != null) {
                faceImageFeature = parseFeature(faceImageJson)
            }
        }
        val mrzJson = jsonFeatures.optJSONObject("mrz")
        if (mrzJson != null) {
            mrzFeature = parseFeature(mrzJson)
        }
        val qrCodeJson = jsonFeatures.optJSONObject("qrCode")
        if (qrCodeJson != null) {
            qrCodeFeature = parseFeature(qrCodeJson)
        }
        val documentJson = jsonFeatures.optJSONObject("document")
        if (documentJson != null) {
            documentFeature = parseFeature(documentJson)
        }
        // The constructor takes the document feature first, although that feature is read last.
        return Features(
            documentFeature,
            faceImageFeature,
            mrzFeature,
            qrCodeFeature
        )
    }

    /**
     * "required" is false when absent. Coordinates are null when absent or incomplete, as
     * parseRect explains, and an unknown result name gives null.
     */
    private fun parseFeature(jsonFeature: JSONObject): Feature {
        val isRequired = jsonFeature.optBoolean("required")
        var coordinates: Rect? = null
        var result: Feature.Result? = null
        val coordinatesJson = jsonFeature.optJSONObject("coordinates")
        if (coordinatesJson != null) {
            coordinates = parseRect(coordinatesJson)
        }
        val resultName = getStringOrNull(jsonFeature, "result")
        if (resultName != null) {
            result = parseFeatureResult(resultName)
        }
        return Feature(
            isRequired,
            coordinates,
            result
        )
    }

    private fun parseFeatureResult(featureResult: String): Feature.Result? {
        return try {
            Feature.Result.valueOf(featureResult)
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Error parsing Feature.Result: $featureResult")
            null
        }
    }

    /**
     * -1 marks a missing value, so x, y, width and height must all be present. For example,
     * {"x":10,"y":5,"width":100} has no height and returns null. A value that really is -1 is
     * treated as missing too.
     */
    private fun parseRect(jsonRect: JSONObject): Rect? {
        val x = jsonRect.optInt("x", -1)
        val y = jsonRect.optInt("y", -1)
        val width = jsonRect.optInt("width", -1)
        val height = jsonRect.optInt("height", -1)
        return if (x != -1 && y != -1 && width != -1 && height != -1) Rect(
            x,
            y,
            width,
            height
        ) else null
    }

    /**
     * Each of the three criteria is null when its key is absent or not an object; the
     * QualityCriteria object itself is always created.
     */
    private fun parseQualityCriteria(jsonQualityCriteria: JSONObject): QualityCriteria {
        val noGlareJson = jsonQualityCriteria.optJSONObject("noGlare")
        var noGlareCriterion: QualityCriterion? = null
        if (noGlareJson != null) {
            noGlareCriterion = parseQualityCriterion(noGlareJson)
        }
        val sharpImageJson = jsonQualityCriteria.optJSONObject("sharpImage")
        var sharpImageCriterion: QualityCriterion? = null
        if (sharpImageJson != null) {
            sharpImageCriterion = parseQualityCriterion(sharpImageJson)
        }
        val noFingerJson = jsonQualityCriteria.optJSONObject("noFinger")
        var noFingerCriterion: QualityCriterion? = null
        if (noFingerJson != null) {
            noFingerCriterion = parseQualityCriterion(noFingerJson)
        }
        return QualityCriteria(
            noGlareCriterion,
            sharpImageCriterion,
            noFingerCriterion
        )
    }

    /**
     * "required" is false when absent, and an unknown result name is logged and gives null.
     */
    private fun parseQualityCriterion(jsonQualityCriterion: JSONObject): QualityCriterion {
        val isRequired = jsonQualityCriterion.optBoolean("required")
        var result: QualityCriterion.Result? = null
        val resultName = getStringOrNull(jsonQualityCriterion, "result")
        if (resultName != null) {
            result = parseQualityCriterionResult(resultName)
        }
        return QualityCriterion(
            isRequired,
            result
        )
    }

    private fun parseQualityCriterionResult(qualityCriterionResult: String): QualityCriterion.Result? {
        return try {
            QualityCriterion.Result.valueOf(qualityCriterionResult)
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Error parsing QualityCriterium.Result: $qualityCriterionResult")
            null
        }
    }

    private fun parseQrCodeType(vizOCRSessionQRCodeType: String): QRCodeType? {
        return try {
            QRCodeType.valueOf(vizOCRSessionQRCodeType)
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Error parsing QRCodeType: $vizOCRSessionQRCodeType")
            null
        }
    }

    private fun parseCaptureMode(captureMode: String): CaptureMode? {
        return try {
            CaptureMode.valueOf(captureMode)
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Error parsing CaptureMode: $captureMode")
            null
        }
    }

    /**
     * Only mime type and size come from the JSON. The URL comes from URL(base, path), which
     * follows relative-URL rules: the path replaces whatever follows the last slash of the base's
     * path. With sessionId "42" and ImageType2.MRZ, the path is
     * "Sessions('42')/ocrSession/mrzImage/image". A MalformedURLException is logged and gives
     * null.
     */
    private fun parseImage(
        connectorConfiguration: ConnectorConfiguration,
        imageJson: JSONObject,
        imageType: ImageType2,
        sessionId: String
    ): Image? {
        val mimeType = getStringOrNull(imageJson, "mimeType")
        val width = imageJson.optInt("width")
        val height = imageJson.optInt("height")
        val baseUrl = connectorConfiguration.baseURL
        val path = buildImagePath(imageType, sessionId)
        return try {
            val imageUrl = URL(baseUrl, path)
            ConnectorImage(
                connectorConfiguration,
                width,
                height,
                mimeType,
                imageUrl
            )
        } catch (mue: MalformedURLException) {
            Log.e("DocumentFactory", "We should not be able to reach this point with a bad base URL", mue)
            return null
        }
    }

    /**
     * Returns null for an absent or JSON-null key and for an unknown name, which is logged.
     * parseSourceType, parseGender and the four status parsers follow the same shape.
     */
    private fun parseColorSpace(jsonImage: JSONObject): Image.ImageColorSpace? {
        return if (!jsonImage.isNull("colorSpace")) {
            val colorSpace = jsonImage.optString("colorSpace")
            try {
                Image.ImageColorSpace.valueOf(colorSpace)
            } catch (e: IllegalArgumentException) {
                Log.e("DocumentFactory", "Error parsing Image.ImageColorSpace: $colorSpace")
                null
            }
        } else {
            null
        }
    }

    private fun parseSourceType(jsonImage: JSONObject): FaceImage.SourceType? {
        return if (!jsonImage.isNull("source")) {
            val sourceType = jsonImage.optString("source")
            try {
                FaceImage.SourceType.valueOf(sourceType)
            } catch (e: IllegalArgumentException) {
                Log.e("DocumentFactory", "Error parsing FaceImage.SourceType: $sourceType")
                null
            }
        } else {
            null
        }
    }

    /**
     * Used both for document content and for consolidated identity data, always with a
     * caller-supplied key.
     */
    private fun parseGender(json: JSONObject, fieldName: String): ICAODocumentContent.Gender? {
        return if (!json.isNull(fieldName)) {
            val gender = json.optString(fieldName)
            try {
                ICAODocumentContent.Gender.valueOf(gender)
            } catch (e: IllegalArgumentException) {
                Log.e("DocumentFactory", "Error parsing ICAODocumentContent.Gender: $gender")
                null
            }
        } else {
            null
        }
    }

    /**
     * Returns an empty list when "datagroupNumbers" is absent or null. getJSONArray throws
     * JSONException for a non-array value and getInt throws it for a non-numeric element, which
     * ends parseDocumentContent. Order and duplicates are kept as given.
     */
    private fun parseDataGroupNumbers(json: JSONObject): Collection<Int> {
        val dgs = LinkedList<Int>()
        if (!json.isNull("datagroupNumbers")) {
            val dgsArray = json.getJSONArray("datagroupNumbers")
            for (i in 0 until dgsArray.length()) {
                dgs.add(dgsArray.getInt(i))
            }
        }
        return dgs
    }

    /**
     * An absent, JSON-null or unknown value gives null; only an unknown value is logged.
     */
    private fun parseStatus(json: JSONObject, fieldName: String): ConsolidatedIdentityData.Status? {
        return if (!json.isNull(fieldName)) {
            val status = json.optString(fieldName)
            try {
                ConsolidatedIdentityData.Status.valueOf(status)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing ConsolidatedIdentityData.Status: $status"
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * Has the same rules as parseStatus, checked against the OptionalStatus constant names.
     */
    private fun parseOptionalStatus(json: JSONObject, fieldName: String): ConsolidatedIdentityData.OptionalStatus? {
        return if (!json.isNull(fieldName)) {
            val status = json.optString(fieldName)
            try {
                ConsolidatedIdentityData.OptionalStatus.valueOf(status)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing ConsolidatedIdentityData.OptionalStatus: $status"
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * Has the same rules as parseStatus, checked against the MandatoryStatus constant names.
     */
    private fun parseMandatoryStatus(json: JSONObject, fieldName: String): ConsolidatedIdentityData.MandatoryStatus? {
        return if (!json.isNull(fieldName)) {
            val status = json.optString(fieldName)
            try {
                ConsolidatedIdentityData.MandatoryStatus.valueOf(status)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing ConsolidatedIdentityData.MandatoryStatus: $status"
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * Has the same rules as parseStatus, checked against the ApprovalStatus constant names.
     */
    private fun parseApprovalStatus(json: JSONObject, fieldName: String): ConsolidatedIdentityData.ApprovalStatus? {
        return if (!json.isNull(fieldName)) {
            val status = json.optString(fieldName)
            try {
                ConsolidatedIdentityData.ApprovalStatus.valueOf(status)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing ConsolidatedIdentityData.ApprovalStatus: $status"
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * Returns null when "mrtdConfiguration" is missing or not an object. allowedFids is read from
     * that nested object. Each element goes through optInt, so a non-numeric entry becomes 0.
     * toShort then keeps only the low 16 bits, so 70000 becomes 4464. The list is set only when
     * the array exists.
     */
    private fun parseMrtdConfiguration(jsonLib: JSONObject): MRTDConfiguration? {
        val jsonMrtdConfiguration = jsonLib.optJSONObject("mrtdConfiguration") ?: return null
        val configuration = MRTDConfiguration()
        val allowedFidsArray = jsonMrtdConfiguration.optJSONArray("allowedFids")
        if (allowedFidsArray != null) {
            val allowedFids: MutableList<Short> = ArrayList()
            for (i in 0 until allowedFidsArray.length()) {
                allowedFids.add(allowedFidsArray.optInt(i).toShort())
            }
            configuration.setAllowedFIDs(allowedFids)
        }
        // These setters run unconditionally, so an absent flag is stored as false and an absent
        // number as 0, replacing whatever MRTDConfiguration held after construction.
        configuration.setAAEnabled(jsonLib.optBoolean("AAEnabled"))
        configuration.setBACByDefaultEnabled(jsonLib.optBoolean("BACByDefaultEnabled"))
        configuration.clientServerBaseUrl = getStringOrNull(jsonLib, "clientServerBaseURL")
        configuration.clientServerHttpRetries = jsonLib.optInt("clientServerHttpRetries")
        configuration.clientServerHttpWaitPeriod = jsonLib.optInt("clientServerHttpWaitPeriod")
        configuration.setCSCAKeyStoreType(getStringOrNull(jsonLib, "CSCAKeyStoreTypeName"))
        configuration.setDebugModeEnabled(jsonLib.optBoolean("debugModeEnabled"))
        configuration.setExtendedLengthAPDUEnabled(jsonLib.optBoolean("extendedLengthAPDUEnabled"))
        configuration.setDSCSEnabled(jsonLib.optBoolean("DSCSEnabled"))
        configuration.setEACCAEnabled(jsonLib.optBoolean("EACCAEnabled"))
        // An unknown documentType name is logged, and the configuration keeps the documentType it
        // was created with.
        try {
            val documentTypeName = getStringOrNull(jsonLib, "documentType")
            if (documentTypeName != null) {
                configuration.documentType = DocumentType.valueOf(documentTypeName)
            }
        } catch (e: IllegalArgumentException) {
            Log.e("DocumentFactory", "Unable to parse String to DocumentType!")
        }
        configuration.extendedLengthMaxBufferBlockSize =
            jsonLib.optInt("extendedLengthMaxBufferBlockSize")
        configuration.nfcReaderModePresenceCheckDelay =
            jsonLib.optInt("NFCReaderModePresenceCheckDelay")
        configuration.setPACEEnabled(jsonLib.optBoolean("PACEEnabled"))
        configuration.nfcMinimalIsoDepTimeout = jsonLib.optInt("NFCMinimalIsoDepTimeout")
        return configuration
    }

    /**
     * Returns null when "ocrConfiguration" is missing or not an object.
     */
    private fun parseOcrConfiguration(jsonLib: JSONObject): OCRConfiguration? {
        val jsonOcrConfiguration = jsonLib.optJSONObject("ocrConfiguration")
        if (jsonOcrConfiguration == null) {
            return null
        } else {
            val configuration = OCRConfiguration()
            configuration.diligence = jsonLib.optInt("diligence")
            configuration.focusMode = getStringOrNull(jsonLib, "focusMode")
            configuration.scaleMode = getStringOrNull(jsonLib, "scaleMode")
            configuration.setDefaultCorrectnessCriterionUsed(jsonLib.optBoolean("defaultCorrectnessCriterionUsed"))
            val allowedSizesArray = jsonLib.optJSONArray("allowedSizes")
            if (allowedSizesArray != null) {
                val allowedSizes: MutableSet<Dimension> = TreeSet()
                for (i in 0 until allowedSizesArray.length()) {
                    val allowedSize = allowedSizesArray.optString(i)
                    if (allowedSize != null) {
                        // Each allowed size is text that must split on "x" into exactly two parts.
                        // Other text is dropped silently, and a part that is not an integer is
                        // logged and dropped. The second part is passed to Dimension first, so
                        // "640x480" becomes Dimension(480, 640). The TreeSet removes equal
                        // dimensions and needs Dimension to be comparable.
                        val parsedInts = allowedSize.split("x")
                        if (parsedInts.size == 2) {
                            try {
                                val dimension = Dimension(parsedInts[1].toInt(), parsedInts[0].toInt())
                                allowedSizes.add(dimension)
                            } catch (e: NumberFormatException) {
                                Log.e(
                                    "DocumentFactory",
                                    "Unable to parse allowed size String to Dimension, skip that entry and continue."
                                )
                            }
                        }
                    }
                }
                configuration.setAllowedSizes(allowedSizes)
            }
            return configuration
        }
    }

    /**
     * Each of the five checks gets a verdict from key "X" and a reason from "XReason". CS also
     * carries the certificate chain, HT the hash results, AA the active-authentication result and
     * EACCA the CA result; DS gets only its verdict and reason. The sub-results are parsed first
     * and are null, or an empty chain, when absent.
     */
    private fun parseVerificationStatus(jsonVerificationStatus: JSONObject): VerificationStatus {
        val satusCertificateChain = parseCertificateChain(jsonVerificationStatus)
        val hashResults = parseHashResults(jsonVerificationStatus)
        val activeAuthenticationResult =
            parseActiveAuthenticationResult(jsonVerificationStatus)
        val caResult = parseCAResult(jsonVerificationStatus)
        val verificationStatus = VerificationStatus()
        verificationStatus.setCS(
            parseVerificationVerdict(jsonVerificationStatus, "CS"),
            parseReasonCode(jsonVerificationStatus, "CSReason"),
            satusCertificateChain
        )
        verificationStatus.setDS(
            parseVerificationVerdict(jsonVerificationStatus, "DS"),
            parseReasonCode(jsonVerificationStatus, "DSReason")
        )
        verificationStatus.setHT(
            parseVerificationVerdict(jsonVerificationStatus, "HT"),
            parseReasonCode(jsonVerificationStatus, "HTReason"),
            hashResults
        )
        verificationStatus.setAA(
            parseVerificationVerdict(jsonVerificationStatus, "AA"),
            parseReasonCode(jsonVerificationStatus, "AAReason"),
            activeAuthenticationResult
        )
        verificationStatus.setEACCA(
            parseVerificationVerdict(jsonVerificationStatus, "EACCA"),
            parseReasonCode(jsonVerificationStatus, "EACCAReason"),
            caResult
        )
        return verificationStatus
    }

    /**
     * An absent or JSON-null key gives UNKNOWN. A present value must be an exact ReasonCode name,
     * because valueOf has no catch here: an unknown name throws IllegalArgumentException out
     * through parseVerificationStatus and parseNfcSession.
     */
    private fun parseReasonCode(
        json: JSONObject,
        fieldName: String
    ): VerificationStatus.ReasonCode {
        return if (!json.isNull(fieldName)) {
            val reasonCodeAsString =
                json.optString(fieldName, VerificationStatus.ReasonCode.UNKNOWN.name)
            VerificationStatus.ReasonCode.valueOf(reasonCodeAsString)
        } else {
            VerificationStatus.ReasonCode.UNKNOWN
        }
    }

    /**
     * Has the same rules as parseReasonCode, using Verdict: absent gives UNKNOWN, and an unknown
     * name throws IllegalArgumentException.
     */
    private fun parseVerificationVerdict(
        json: JSONObject,
        fieldName: String
    ): VerificationStatus.Verdict {
        return if (!json.isNull(fieldName)) {
            val reasonCodeAsString =
                json.optString(fieldName, VerificationStatus.Verdict.UNKNOWN.name)
            VerificationStatus.Verdict.valueOf(reasonCodeAsString)
        } else {
            VerificationStatus.Verdict.UNKNOWN
        }
    }

    /**
     * Returns null when "CAResult" is missing or not an object. Only the key id and the oid come
     * from the JSON; the other three constructor arguments are null, and a missing key id stays
     * null.
     */
    private fun parseCAResult(jsonVerificationStatus: JSONObject): CAResult? {
        val jsonCaResult = jsonVerificationStatus.optJSONObject("CAResult")
        var verificationStatusCaResult: CAResult? = null
        if (jsonCaResult != null) {
            val keyId = getStringOrNull(jsonCaResult, "keyId")
            val oid = getStringOrNull(jsonCaResult, "oid")
            var keyIdInt: BigInteger? = null
            if (keyId != null) {
                // keyId is Base64 text that is decoded and then turned into a non-negative
                // BigInteger by jmrtd's os2i. Invalid Base64 makes decode throw
                // IllegalArgumentException, which is not caught.
                keyIdInt = org.jmrtd.Util.os2i(android.util.Base64.decode(keyId, android.util.Base64.NO_WRAP))
            }
            verificationStatusCaResult = CAResult(
                keyIdInt,
                null,
                null,
                oid,
                null
            )
        }
        return verificationStatusCaResult
    }

    /**
     * Returns null when "hashResults" is absent, while an empty array gives an empty map. Entries
     * are keyed by data group number. Each hash is decoded from Base64 when present, and a missing
     * hash stays null in the HashMatchResult.
     */
    private fun parseHashResults(jsonVerificationStatus: JSONObject): Map<Int, HashMatchResult>? {
        val hashResultsArray = getJsonArrayOrNull(jsonVerificationStatus, "hashResults")
        var hashResults: MutableMap<Int, HashMatchResult>? = null
        if (hashResultsArray != null) {
            hashResults = HashMap(hashResultsArray.length())
            for (i in 0 until hashResultsArray.length()) {
                // getJSONObject throws JSONException when an element is not an object, which ends
                // the whole verification parse.
                val hashResult = hashResultsArray.getJSONObject(i)
                val dataGroup = hashResult.optInt("dataGroup", -1)
                val computedHash = getStringOrNull(hashResult, "computedHash")
                val storedHash = getStringOrNull(hashResult, "storedHash")
                val computedHashBytes: ByteArray? = if (computedHash == null) {
                    null
                } else {
                    android.util.Base64.decode(computedHash, android.util.Base64.NO_WRAP)
                }
                val storedHashBytes: ByteArray? = if (storedHash == null) {
                    null
                } else {
                    android.util.Base64.decode(storedHash, android.util.Base64.NO_WRAP)
                }
                // "dataGroup" defaults to -1, so an entry without a positive number, 0 included,
                // is dropped. A repeated number overwrites the earlier entry, so the last one
                // wins.
                if (dataGroup > 0) {
                    hashResults[dataGroup] = HashMatchResult(
                        storedHashBytes,
                        computedHashBytes
                    )
                }
            }
        }
        return hashResults
    }

    /**
     * Returns null when "AAResult" is missing. Challenge and response are decoded from Base64
     * independently, either may be null, and the first constructor argument is always null.
     */
    private fun parseActiveAuthenticationResult(jsonVerificationStatus: JSONObject): ActiveAuthenticationResult? {
        val jsonAaResult = jsonVerificationStatus.optJSONObject("AAResult")
        var verificationStatusAAResult: ActiveAuthenticationResult? = null
        if (jsonAaResult != null) {
            val challenge = getStringOrNull(jsonAaResult, "challenge")
            val response = getStringOrNull(jsonAaResult, "response")
            val challengeBytes: ByteArray? = if (challenge == null) {
                null
            } else {
                android.util.Base64.decode(challenge, android.util.Base64.NO_WRAP)
            }
            val responseBytes: ByteArray? = if (response == null) {
                null
            } else {
                android.util.Base64.decode(response, android.util.Base64.NO_WRAP)
            }
            verificationStatusAAResult = ActiveAuthenticationResult(
                null,
                challengeBytes,
                responseBytes
            )
        }
        return verificationStatusAAResult
    }

    /**
     * Always returns a list, which is empty when "certificateChain" is absent, with certificates
     * kept in array order. Each element is Base64 text parsed as an X.509 certificate by the
     * Bouncy Castle provider that jmrtd's Util supplies. A CertificateException stops the loop,
     * but certificates already parsed stay in the list. Invalid Base64 throws
     * IllegalArgumentException, which this catch does not cover.
     */
    private fun parseCertificateChain(jsonVerificationStatus: JSONObject): List<Certificate> {
        val satusCertificateChain: MutableList<Certificate> = LinkedList()
        val jsonCertificateChain = jsonVerificationStatus.optJSONArray("certificateChain")
        if (jsonCertificateChain != null) {
            try {
                val certificateFactory =
                    CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider())
                for (i in 0 until jsonCertificateChain.length()) {
                    val certificateBytes = android.util.Base64.decode(
                        jsonCertificateChain.getString(i),
                        android.util.Base64.DEFAULT
                    )
                    val certificate = certificateFactory
                        .generateCertificate(ByteArrayInputStream(certificateBytes))
                    satusCertificateChain.add(certificate)
                }
            } catch (ce: CertificateException) {
                ce.printStackTrace()
            }
        }
        return satusCertificateChain
    }

    /**
     * BAC, PACE and EACTA each take their verdict from "X" and their reason from "XReason". All
     * further arguments are passed as null, so no protocol details are restored from the JSON.
     */
    private fun parseAccessControlStatus(jsonAccessControlStatus: JSONObject): AccessControlStatus {
        val accessControlStatus = AccessControlStatus()
        accessControlStatus.setBAC(
            parseVerdict(jsonAccessControlStatus, "BAC"),
            parseAccessControlReasonCode(jsonAccessControlStatus, "BACReason"),
            null,
            null
        )
        accessControlStatus.setPACE(
            parseVerdict(jsonAccessControlStatus, "PACE"),
            parseAccessControlReasonCode(jsonAccessControlStatus, "PACEReason"),
            null,
            null,
            null
        )
        accessControlStatus.setEACTA(
            parseVerdict(jsonAccessControlStatus, "EACTA"),
            parseAccessControlReasonCode(jsonAccessControlStatus, "EACTAReason"),
            null
        )
        return accessControlStatus
    }

    /**
     * Unlike the VerificationStatus reasons, an absent or unknown name gives null here rather than
     * UNKNOWN, and an unknown name is logged instead of thrown.
     */
    private fun parseAccessControlReasonCode(
        json: JSONObject,
        fieldName: String
    ): AccessControlStatus.ReasonCode? {
        if (!json.isNull(fieldName)) {
            val reasonCodeAsString = json.optString(fieldName)
            try {
                return AccessControlStatus.ReasonCode
                    .valueOf(reasonCodeAsString)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing AccessControlStatus.ReasonCode: $reasonCodeAsString"
                )
            }
        }
        return null
    }

    /**
     * An absent, JSON-null or unknown value gives null, and only the unknown case is logged, so a
     * null verdict cannot show which case occurred.
     */
    private fun parseVerdict(
        json: JSONObject,
        fieldName: String
    ): AccessControlStatus.Verdict? {
        if (!json.isNull(fieldName)) {
            val statusAsString = json.optString(fieldName)
            try {
                return AccessControlStatus.Verdict.valueOf(statusAsString)
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "DocumentFactory",
                    "Error parsing AccessControlStatus.Verdict: $statusAsString"
                )
            }
        }
        return null
    }

    /**
     * Runs before the type-specific fills, for both kinds of builder. Only "fullDateOfBirth" goes
     * through JsonUtils.readDate; the other dates are passed on as raw strings. Data group numbers
     * are always passed, as an empty list when absent.
     */
    private fun fillCommonDocumentFields(
        builder: DocumentContentBuilder<*, out DocumentContent>,
        json: JSONObject
    ) {
        builder.withDateOfBirth(getStringOrNull(json, "dateOfBirth"))
        builder.withDateOfExpiry(getStringOrNull(json, "dateOfExpiry"))
        builder.withDateOfIssue(getStringOrNull(json, "dateOfIssue"))
        builder.withDocumentNumber(getStringOrNull(json, "documentNumber"))
        builder.withFullDateOfBirth(
            JsonUtils.readDate(json, "fullDateOfBirth")
        )
        builder.withIssuingCountry(getStringOrNull(json, "issuingCountry"))
        builder.withInterpretedDateOfBirth(getStringOrNull(json, "interpretedDateOfBirth"))
        builder.withInterpretedDateOfExpiry(getStringOrNull(json, "interpretedDateOfExpiry"))
        builder.withInterpretedDateOfIssue(getStringOrNull(json, "interpretedDateOfIssue"))
        builder.withInterpretedIssuingCountry(getStringOrNull(json, "interpretedIssuingCountry"))
        builder.withNameOfHolder(getStringOrNull(json, "nameOfHolder"))
        builder.withPersonalNumber(getStringOrNull(json, "personalNumber"))
        builder.withPrimaryIdentifier(getStringOrNull(json, "primaryIdentifier"))
        builder.withSecondaryIdentifier(getStringOrNull(json, "secondaryIdentifier"))
        builder.withDataGroupNumbers(parseDataGroupNumbers(json))
    }

    /**
     * Returns null only for a null array; an empty array gives an empty list. Elements for which
     * optString with a null fallback returns null are left out, so the result can be shorter than
     * the array.
     */
    private fun parseStringList(jsonArray: JSONArray?): List<String>? {
        if (jsonArray == null) {
            return null
        }
        val result = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            jsonArray.optString(i, null)?.let(result::add)
        }
        return result
    }

    /**
     * Maps each ImageType2 to a path relative to the base URL, with the session id put in place of
     * %sessionId% exactly as given. The when is used as an expression and covers every constant,
     * so adding an ImageType2 constant will not compile until it gets a branch here.
     */
    private fun buildImagePath(imageType: ImageType2, sessionId: String): String {
        return when (imageType) {
            ImageType2.MRZ -> "Sessions('%sessionId%')/ocrSession/mrzImage/image".replace(
                "%sessionId%",
                sessionId
            )
            ImageType2.VIZ_BACK -> "Sessions('%sessionId%')/vizSession/backImage/image".replace(
                "%sessionId%",
                sessionId
            )
            ImageType2.VIZ_FRONT -> "Sessions('%sessionId%')/vizSession/frontImage/image".replace(
                "%sessionId%",
                sessionId
            )
            ImageType2.VIZ_IMAGE_FRONT -> "Sessions('%sessionId%')/vizImages/vizFront/image/image".replace(
                "%sessionId%",
                sessionId
            )
            ImageType2.VIZ_IMAGE_BACK -> "Sessions('%sessionId%')/vizImages/vizBack/image/image".replace(
                "%sessionId%",
                sessionId
            )
            ImageType2.VIZ_IMAGE_CUSTOM -> "Sessions('%sessionId%')/vizImages/vizCustom/image/image".replace(
                "%sessionId%",
                sessionId
            )
        }
    }

    /**
     * Picks the fixed path that buildImagePath builds. MRZ is under the OCR session, VIZ_FRONT and
     * VIZ_BACK are under the VIZ session, and the three VIZ_IMAGE constants match the vizFront,
     * vizBack and vizCustom slots of parseVizImages.
     */
    enum class ImageType2 {
        VIZ_FRONT,
        VIZ_BACK,
        MRZ,

        VIZ_IMAGE_FRONT,
        VIZ_IMAGE_BACK,
        VIZ_IMAGE_CUSTOM
    }
}
