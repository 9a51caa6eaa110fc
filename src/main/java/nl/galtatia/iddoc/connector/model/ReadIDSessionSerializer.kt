/*
 * Builds the JSON payload for a read session: readIDSessionToJson walks each section of a
 * ReadIDSession and hands it to a converter for that type, which calls further converters for
 * nested values, so the output nests as {"session": {...}}. Each nested converter returns null
 * when given null, and several also return null when all of their content is null or empty, so the
 * JsonUtils put helpers receive null instead of an empty object. Enums are written by declared
 * name through enumName, and dimensions as "width x height" strings. The isOcrCommit flag of the
 * ClientConfiguration decides whether MRZ text from both OCR session types is written. The object
 * keeps no fields, so calls share no state and need no order.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Log
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.mrtd.model.API
import nl.galtatia.mrtd.model.App
import nl.galtatia.mrtd.model.Chip
import nl.galtatia.mrtd.model.DeviceInfo
import nl.galtatia.mrtd.model.Dimension
import nl.galtatia.mrtd.model.DocumentMetadata
import nl.galtatia.mrtd.model.ExceptionLogItem
import nl.galtatia.mrtd.model.Feature
import nl.galtatia.mrtd.model.Features
import nl.galtatia.mrtd.model.Lib
import nl.galtatia.mrtd.model.MRTDConfiguration
import nl.galtatia.mrtd.model.MRTDConfigurationPreferences
import nl.galtatia.mrtd.model.NFC
import nl.galtatia.mrtd.model.NFCAttempt
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts
import nl.galtatia.mrtd.model.NFCPerformanceMetric
import nl.galtatia.mrtd.model.NFCPerformanceMetrics
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.OCRConfiguration
import nl.galtatia.mrtd.model.OCRSession
import nl.galtatia.mrtd.model.QualityCriteria
import nl.galtatia.mrtd.model.QualityCriterion
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.Rect
import nl.galtatia.mrtd.model.VIZ
import nl.galtatia.mrtd.model.VIZCapture
import nl.galtatia.mrtd.model.VIZCaptureRequest
import nl.galtatia.mrtd.model.VIZCaptureResult
import nl.galtatia.mrtd.model.VIZImage
import nl.galtatia.mrtd.model.VIZImages
import nl.galtatia.mrtd.model.VIZOCRSession
import nl.galtatia.mrtd.model.VIZQRCodeSession
import nl.galtatia.mrtd.model.api.APICall
import nl.galtatia.mrtd.model.api.Metadata
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializes a ReadIDSession to a JSONObject.
 * All values present in the session will be serialized to a JSONObject. A boolean in the clientConfiguration determines whether to include OCR data in the serialization or not.
 */
object ReadIDSessionSerializer {
    /**
     * Writes one JSON object per NFC attempt, in list order. A null list gives null, but an empty
     * list gives an empty array; nfcToJson passes the result to putArrayIfNotEmpty rather than
     * relying on this method to drop it.
     */
    @Throws(JSONException::class)
    private fun nfcAttemptsToJson(nfcAttempts: List<NFCAttempt>?): JSONArray? {
        if (nfcAttempts == null) {
            return null
        }
        val jsonArray = JSONArray()
        for (nfcAttempt in nfcAttempts) {
            val jsonObject = JSONObject()
            // The access control priority is written through toString rather than enumName, so the
            // JSON holds whatever its toString returns. The call goes straight to JSONObject.put,
            // not through JsonUtils.
            jsonObject.put(
                "accessControlPriority",
                nfcAttempt.getAccessControlPriority().toString()
            )
            jsonObject.put("extendedLengthEnabled", nfcAttempt.getExtendedLengthEnabled())
            // toLong makes the timestamp a JSON long, whatever numeric type the getter returns.
            jsonObject.put("timestamp", nfcAttempt.getTimestamp().toLong())
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Collects the NFC read statistics: find and read times, tag lost and found timestamps, tag
     * technologies, the extended-length fallback flag, per-phase performance metrics, status code
     * counts and the attempt list. Returns null for a null NFC.
     */
    @Throws(JSONException::class)
    fun nfcToJson(nfc: NFC?): JSONObject? {
        if (nfc == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "findTime", nfc.getFindTime())
        // The metrics and status code counts go through the IfNotEmpty variant, while the plain
        // timing values use putObject.
        JsonUtils.putObjectIfNotEmpty(jsonObject, "nfcPerformanceMetrics", nfcPerformanceMetricsToJson(nfc.getNfcPerformanceMetrics()))
        JsonUtils.putObject(jsonObject, "NFCTypeA", nfc.getNFCTypeA())
        JsonUtils.putObject(jsonObject, "NFCTypeB", nfc.getNFCTypeB())
        JsonUtils.putObject(jsonObject, "readTime", nfc.getReadTime())
        // The timestamp lists are turned into arrays by JsonUtils.toJsonArray and then handed to
        // putArrayIfNotEmpty.
        JsonUtils.putArrayIfNotEmpty(jsonObject, "tagLostTimestamps", JsonUtils.toJsonArray(nfc.getTagLostTimestamps()))
        JsonUtils.putArrayIfNotEmpty(jsonObject, "tagFoundTimestamps", JsonUtils.toJsonArray(nfc.getTagFoundTimestamps()))
        // tagTechnology is also converted with toJsonArray, but it is stored with putObject,
        // unlike the two timestamp arrays above.
        JsonUtils.putObject(jsonObject, "tagTechnology", JsonUtils.toJsonArray(nfc.getTagTechnology()))
        JsonUtils.putObject(jsonObject, "extendedLengthFallBackTriggered", nfc.isExtendedLengthFallbackTriggered())
        JsonUtils.putObjectIfNotEmpty(
            jsonObject,
            "nfcCommunicationStatusCodeCounts",
            statusCodeCountsToJson(nfc.getNfcCommunicationStatusCodeCounts())
        )
        JsonUtils.putArrayIfNotEmpty(jsonObject, "attempts", nfcAttemptsToJson(nfc.getAttempts()))
        return jsonObject
    }

    /**
     * Builds one object per phase of the chip read (access control, document, LDS buffering,
     * verification), each filled in by nfcPerformanceMetricToJson. A phase with no metric passes
     * null to putObject.
     */
    @Throws(JSONException::class)
    fun nfcPerformanceMetricsToJson(nfcPerformanceMetrics: NFCPerformanceMetrics?): JSONObject? {
        if (nfcPerformanceMetrics == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "accessControl", nfcPerformanceMetricToJson(nfcPerformanceMetrics.getAccessControl()))
        JsonUtils.putObject(jsonObject, "document", nfcPerformanceMetricToJson(nfcPerformanceMetrics.getDocument()))
        JsonUtils.putObject(jsonObject, "ldsBuffering", nfcPerformanceMetricToJson(nfcPerformanceMetrics.getLdsBuffering()))
        JsonUtils.putObject(jsonObject, "verification", nfcPerformanceMetricToJson(nfcPerformanceMetrics.getVerification()))
        return jsonObject
    }

    /**
     * Writes the counters of one phase: APDU event count, bytes received and sent, duration, the
     * largest command and response APDU sizes, and reader status.
     */
    @Throws(JSONException::class)
    fun nfcPerformanceMetricToJson(nfcPerformanceMetric: NFCPerformanceMetric?): JSONObject? {
        if (nfcPerformanceMetric == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "apduEventCount", nfcPerformanceMetric.getApduEventCount())
        JsonUtils.putObject(jsonObject, "bytesReceived", nfcPerformanceMetric.getBytesReceived())
        JsonUtils.putObject(jsonObject, "bytesSent", nfcPerformanceMetric.getBytesSent())
        JsonUtils.putObject(jsonObject, "duration", nfcPerformanceMetric.getDuration())
        JsonUtils.putObject(jsonObject, "maxCommandAPDUSize", nfcPerformanceMetric.getMaxCommandAPDUSize())
        JsonUtils.putObject(jsonObject, "maxResponseAPDUSize", nfcPerformanceMetric.getMaxResponseAPDUSize())
        JsonUtils.putObject(jsonObject, "readerStatus", nfcPerformanceMetric.getReaderStatus())
        return jsonObject
    }

    /**
     * Groups status code counts by the same four phases as the performance metrics. Returns null
     * when the input is null or when none of the four phases has any count left after filtering.
     */
    @Throws(JSONException::class)
    fun statusCodeCountsToJson(nfcCommunicationStatusCodeCounts: NFCCommunicationStatusCodeCounts?): JSONObject? {
        if (nfcCommunicationStatusCodeCounts == null) {
            return null
        }
        // Each list helper returns null instead of an empty array, so each of these four values is
        // either null or an array with at least one entry.
        val accessControlCounts: JSONArray? = statusCodeCountListToJson(nfcCommunicationStatusCodeCounts.getAccessControl())
        val ldsBufferingCounts: JSONArray? = statusCodeCountListToJson(nfcCommunicationStatusCodeCounts.getLdsBuffering())
        val verificationCounts: JSONArray? = statusCodeCountListToJson(nfcCommunicationStatusCodeCounts.getVerification())
        val documentCounts: JSONArray? = statusCodeCountListToJson(nfcCommunicationStatusCodeCounts.getDocument())

        // When all four phases are empty the method returns null, so the caller gets null rather
        // than an object with no keys.
        if (JsonUtils.isEmptyArray(accessControlCounts) && JsonUtils.isEmptyArray(
                ldsBufferingCounts
            ) &&
            JsonUtils.isEmptyArray(verificationCounts) && JsonUtils.isEmptyArray(documentCounts)
        ) {
            return null
        }
        val jsonObject = JSONObject()

        // Only phases with data are written. For example, if only verification has counts, the
        // result holds just the "verification" key.
        JsonUtils.putArrayIfNotEmpty(jsonObject, "accessControl", accessControlCounts)
        JsonUtils.putArrayIfNotEmpty(jsonObject, "ldsBuffering", ldsBufferingCounts)
        JsonUtils.putArrayIfNotEmpty(jsonObject, "verification", verificationCounts)
        JsonUtils.putArrayIfNotEmpty(jsonObject, "document", documentCounts)

        return jsonObject
    }

    /**
     * Turns a collection of counts into an array. A null or empty collection returns null at once.
     * Otherwise each entry is converted, and only results that isEmptyJson reports as non-empty
     * are kept. If none are kept, null is returned instead of an empty array.
     */
    @Throws(JSONException::class)
    fun statusCodeCountListToJson(counts: Collection<NFCCommunicationStatusCodeCount?>?): JSONArray? {
        if (counts == null || counts.isEmpty()) {
            return null
        }
        val jsonArray = JSONArray()
        for (count in counts) {
            // A null entry makes statusCodeCountToJson return null, which then goes to the
            // isEmptyJson check.
            val statusCodeCountJson = statusCodeCountToJson(count)
            if (!JsonUtils.isEmptyJson(statusCodeCountJson)) {
                jsonArray.put(statusCodeCountJson)
            }
        }
        return if (jsonArray.length() == 0) null else jsonArray
    }

    /**
     * Pairs one status code with how often it occurred. Returns null for a null entry.
     */
    @Throws(JSONException::class)
    fun statusCodeCountToJson(nfcCommunicationStatusCodeCount: NFCCommunicationStatusCodeCount?): JSONObject? {
        if (nfcCommunicationStatusCodeCount == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "count", nfcCommunicationStatusCodeCount.getCount())
        JsonUtils.putObject(jsonObject, "statusCode", nfcCommunicationStatusCodeCount.getStatusCode())
        return jsonObject
    }

    /**
     * Serializes the logged exceptions in order, one object each with level, category, message,
     * stack trace and timestamp. A null or empty list returns null, so no empty array is produced.
     */
    @Throws(JSONException::class)
    fun exceptionLogItemsToJson(exceptionLogItems: List<ExceptionLogItem>?): JSONArray? {
        if (exceptionLogItems == null || exceptionLogItems.isEmpty()) {
            return null
        }
        val jsonArray = JSONArray()
        for (exceptionLogItem in exceptionLogItems) {
            val jsonObject = JSONObject()
            JsonUtils.putObject(jsonObject, "level", exceptionLogItem.getLevel())
            JsonUtils.putObject(jsonObject, "category", exceptionLogItem.getCategory())
            JsonUtils.putObject(jsonObject, "message", exceptionLogItem.getMessage())
            JsonUtils.putObject(jsonObject, "stackTrace", exceptionLogItem.getStackTrace())
            JsonUtils.putObject(jsonObject, "timestamp", exceptionLogItem.getTimestamp())
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * Writes the document metadata: extended-length fallback support, access control limitation,
     * NFC read location, chip support, source and creation time. Enum fields are written by name.
     */
    @Throws(JSONException::class)
    fun documentMetadataToJson(documentMetadata: DocumentMetadata?): JSONObject? {
        // Returns null both for null metadata and for metadata whose six fields are all null, so
        // an all-null record never becomes an empty object.
        if (documentMetadata == null || (documentMetadata.getAccessControlLimitation() == null
                    && documentMetadata.getExtendedLengthAPDUFallbackSupport() == null
                    && documentMetadata.getNfcReadLocation() == null
                    && documentMetadata.getNfcChipSupport() == null
                    && documentMetadata.getCreationTimestamp() == null
                    && documentMetadata.getSource() == null)
        ) {
            return null
        }
        val jsonObject = JSONObject()

        JsonUtils.putObject(
            jsonObject, "extendedLengthAPDUFallbackSupport",
            documentMetadata.getExtendedLengthAPDUFallbackSupport()
        )
        JsonUtils.putObject(
            jsonObject, "accessControlLimitation",
            enumName(documentMetadata.getAccessControlLimitation())
        )
        JsonUtils.putObject(jsonObject, "nfcReadLocation", enumName(documentMetadata.getNfcReadLocation()))
        JsonUtils.putObject(jsonObject, "nfcChipSupport", enumName(documentMetadata.getNfcChipSupport()))
        JsonUtils.putObject(jsonObject, "source", enumName(documentMetadata.getSource()))
        JsonUtils.putObject(jsonObject, "creationTimestamp", documentMetadata.getCreationTimestamp())

        return jsonObject
    }

    /**
     * Records the OCR configuration: diligence, focus mode, scale mode, whether the default
     * correctness criterion was used, and the allowed sizes. Returns null for a null
     * configuration.
     */
    @Throws(JSONException::class)
    fun ocrConfigurationToJson(ocrConfiguration: OCRConfiguration?): JSONObject? {
        if (ocrConfiguration == null) {
            return null
        }
        val jsonObject = JSONObject()

        JsonUtils.putObject(jsonObject, "diligence", ocrConfiguration.getDiligence())
        JsonUtils.putObject(jsonObject, "focusMode", ocrConfiguration.getFocusMode())
        JsonUtils.putObject(jsonObject, "scaleMode", ocrConfiguration.getScaleMode())
        JsonUtils.putObject(
            jsonObject, "defaultCorrectnessCriterionUsed", ocrConfiguration.getDefaultCorrectnessCriterionUsed()
        )

        // The allowedSizes key is written only when the list exists. Null entries are skipped, and
        // each remaining size becomes a string through dimensionToString, so a size of 1280 by 720
        // is stored as "1280 x 720".
        if (ocrConfiguration.getAllowedSizes() != null) {
            val jsonArray = JSONArray()
            for (dimension in ocrConfiguration.getAllowedSizes()) {
                if (dimension != null) {
                    jsonArray.put(dimensionToString(dimension))
                }
            }
            JsonUtils.putObject(jsonObject, "allowedSizes", jsonArray)
        }

        return jsonObject
    }

    /**
     * Converts an enum to its declared name so enums appear as plain strings in the JSON; a null
     * enum stays null.
     */
    private fun <E : Enum<E>> enumName(enumValue: E?): String? {
        if (enumValue == null) {
            return null
        } else {
            return enumValue.name
        }
    }

    /**
     * Entry point of the object: builds the session object section by section and wraps it under a
     * single "session" key. The clientConfiguration controls OCR output in ocrSession and in the
     * VIZ images, and the connectorConfiguration only reaches the MRTD configuration inside "lib".
     * Either may be null.
     */
    @Throws(JSONException::class)
    fun readIDSessionToJson(
        readIDSession: ReadIDSession, clientConfiguration: ClientConfiguration?,
        connectorConfiguration: ConnectorConfiguration?
    ): JSONObject {
        // The identifiers of the client, device, instance, session and opaque ID are copied first,
        // as top-level fields of the session.
        val jsonSession = JSONObject()
        JsonUtils.putObject(jsonSession, "clientId", readIDSession.getClientId())
        JsonUtils.putObject(jsonSession, "deviceId", readIDSession.getDeviceId())
        JsonUtils.putObject(jsonSession, "instanceId", readIDSession.getInstanceId())
        JsonUtils.putObject(jsonSession, "sessionId", readIDSession.getSessionId())
        JsonUtils.putObject(jsonSession, "opaqueId", readIDSession.getOpaqueId())

        // nfcSession is filled from the client-server NFC session object, while "NFC" below holds
        // the NFC read statistics; these are two different sources.
        JsonUtils.putObject(jsonSession, "nfcSession", nfcSessionToJson(readIDSession.getNFCSession()))
        // The clientConfiguration is passed on so ocrSessionToJson can leave out the MRZ when OCR
        // commit is off.
        JsonUtils.putObject(
            jsonSession, "ocrSession",
            ocrSessionToJson(readIDSession.getOCRSession(), clientConfiguration)
        )
        JsonUtils.putObject(jsonSession, "app", appToJson(readIDSession.getApp()))
        JsonUtils.putObject(jsonSession, "chip", chipToJson(readIDSession.getChip()))
        JsonUtils.putObject(jsonSession, "deviceInfo", deviceInfoToJson(readIDSession.getDeviceInfo()))
        JsonUtils.putObject(jsonSession, "lib", libToJson(readIDSession.getLib(), connectorConfiguration))
        JsonUtils.putObject(jsonSession, "NFC", nfcToJson(readIDSession.getNFC()))
        JsonUtils.putObject(jsonSession, "exceptions", exceptionLogItemsToJson(readIDSession.getExceptions()))
        JsonUtils.putObject(jsonSession, "documentMetadata", documentMetadataToJson(readIDSession.getDocumentMetadata()))
        JsonUtils.putObject(jsonSession, "viz", vizToJson(readIDSession.getViz()))
        JsonUtils.putObject(jsonSession, "vizImages", vizImagesToJson(readIDSession.getVIZImages(), clientConfiguration))
        // The api section uses putObjectIfNotEmpty, so an API record with no metadata calls does
        // not add an empty "api" object.
        JsonUtils.putObjectIfNotEmpty(jsonSession, "api", API_TO_JSON(readIDSession.getApi()))

        // The payload is wrapped so the final JSON has the shape {"session": {...}}.
        return JSONObject()
            .put("session", jsonSession)
    }

    /**
     * Only a ClientServerNfcSession can describe itself here: any other NFCSession, and null,
     * gives null. A matching session writes its own fields into a fresh object through
     * populateJson.
     */
    @Throws(JSONException::class)
    fun nfcSessionToJson(nfcSession: NFCSession?): JSONObject? {
        if (!(nfcSession is ClientServerNfcSession)) {
            return null
        }
        val jsonObject = JSONObject()
        (nfcSession as ClientServerNfcSession).populateJson(jsonObject)
        return jsonObject
    }

    /**
     * Writes the device details: brand, manufacturer, model, OS version, platform, extended-length
     * APDU support and the maximum transceive length. Returns null for null device info.
     */
    @Throws(JSONException::class)
    fun deviceInfoToJson(deviceInfo: DeviceInfo?): JSONObject? {
        if (deviceInfo == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "brand", deviceInfo.getBrand())
        JsonUtils.putObject(jsonObject, "extendedLengthApduSupported", deviceInfo.getExtendedLengthApduSupported())
        JsonUtils.putObject(jsonObject, "manufacturer", deviceInfo.getManufacturer())
        JsonUtils.putObject(jsonObject, "maxTransceiveLength", deviceInfo.getMaxTransceiveLength())
        JsonUtils.putObject(jsonObject, "model", deviceInfo.getModel())
        JsonUtils.putObject(jsonObject, "OSVersion", deviceInfo.getOSVersion())
        JsonUtils.putObject(jsonObject, "platform", deviceInfo.getPlatform())
        return jsonObject
    }

    /**
     * Writes the chip details: the chip types, whether the chip was read, and extended-length APDU
     * support.
     */
    @Throws(JSONException::class)
    fun chipToJson(chip: Chip?): JSONObject? {
        if (chip == null) {
            return null
        }
        val jsonObject = JSONObject()
        // The chipTypes key is written only when the list exists. Null entries are skipped, and
        // each type is written as its toString text.
        if (chip.getChipTypes() != null) {
            val jsonArray = JSONArray()
            for (chipType in chip.getChipTypes()) {
                if (chipType != null) {
                    jsonArray.put(chipType.toString())
                }
            }
            JsonUtils.putObject(jsonObject, "chipTypes", jsonArray)
        }
        JsonUtils.putObject(jsonObject, "chipRead", chip.getChipRead())
        JsonUtils.putObject(jsonObject, "extendedLengthAPDUSupported", chip.getExtendedLengthAPDUSupported())
        return jsonObject
    }

    /**
     * Writes the app version, customer name and package name, or null for a null app.
     */
    @Throws(JSONException::class)
    fun appToJson(app: App?): JSONObject? {
        if (app == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "appVersion", app.getAppVersion())
        JsonUtils.putObject(jsonObject, "customerName", app.getCustomerName())
        JsonUtils.putObject(jsonObject, "packageName", app.getPackageName())
        return jsonObject
    }

    /**
     * Writes the MRZ text and its type from the OCR session. Returns null when there is no
     * session, or when a client configuration is given and its isOcrCommit is false. A null
     * configuration does not block output: (session, null) writes the MRZ, while (session, config
     * with isOcrCommit false) returns null.
     */
    @Throws(JSONException::class)
    fun ocrSessionToJson(ocrSession: OCRSession?, clientConfiguration: ClientConfiguration?): JSONObject? {
        if (ocrSession == null || (clientConfiguration != null && !clientConfiguration.isOcrCommit)) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "mrz", ocrSession.getMRZ())
        val mrzType = ocrSession.getMRZType()
        // mrzType is written only when present, as its toString text rather than an enum name.
        if (mrzType != null) {
            JsonUtils.putObject(jsonObject, "mrzType", mrzType.toString())
        }
        return jsonObject
    }

    /**
     * Collects library versions, the mobile country code, the OCR configuration, the MRTD
     * configuration and its preferences. The connectorConfiguration is only passed through to
     * mrtdConfigurationToJson.
     */
    @Throws(JSONException::class)
    fun libToJson(lib: Lib?, connectorConfiguration: ConnectorConfiguration?): JSONObject? {
        if (lib == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "coreVersion", lib.getCoreVersion())
        JsonUtils.putObject(jsonObject, "mobileCountryCode", lib.getMobileCountryCode())
        JsonUtils.putObject(jsonObject, "ocrVersion", lib.getOCRVersion())
        JsonUtils.putObject(jsonObject, "nfcVersion", lib.getNFCVersion())
        JsonUtils.putObject(jsonObject, "ocrConfiguration", ocrConfigurationToJson(lib.getOCRConfiguration()))
        JsonUtils.putObject(jsonObject, "mobileCountryCode", lib.getMobileCountryCode())
        JsonUtils.putObject(jsonObject, "ocrVersion", lib.getOCRVersion())
        JsonUtils.putObject(jsonObject, "nfcVersion", lib.getNFCVersion())
        JsonUtils.putObject(
            jsonObject, "mrtdConfiguration",
            mrtdConfigurationToJson(lib.getMRTDConfiguration(), connectorConfiguration)
        )
        JsonUtils.putObject(
            jsonObject, "mrtdConfigurationPreferences",
            mrtdConfigurationPreferencesToJson(lib.getMRTDConfigurationPreferences())
        )
        return jsonObject
    }

    /**
     * Writes the extended-length APDU and access control preferences by enum name. Returns null
     * when there is nothing to write.
     */
    @Throws(JSONException::class)
    fun mrtdConfigurationPreferencesToJson(mrtdConfigurationPreferences: MRTDConfigurationPreferences?): JSONObject? {
        // Safe calls let both preferences be read before the null check without throwing on a null
        // input.
        val extendedLengthApduPreference = mrtdConfigurationPreferences?.getExtendedLengthAPDUPreference()
        val accessControlPreference = mrtdConfigurationPreferences?.getAccessControlPreference()
        // Because && binds tighter than ||, this returns null when the preferences object is null
        // or when both preferences are null. With only one set, the object holds that one key.
        if (mrtdConfigurationPreferences == null || extendedLengthApduPreference == null && accessControlPreference == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(
            jsonObject, "extendedLengthAPDUPreference", enumName(extendedLengthApduPreference)
        )
        JsonUtils.putObject(
            jsonObject, "accessControlPreference", enumName(accessControlPreference)
        )
        return jsonObject
    }

    /**
     * Writes the MRTD reading configuration: allowed file IDs, the enabled checks and protocols,
     * extended-length settings, timing values, document type and access control priority. When a
     * connector configuration is given, its client-server settings are added to the same object.
     */
    @Throws(JSONException::class)
    fun mrtdConfigurationToJson(
        mrtdConfiguration: MRTDConfiguration?,
        connectorConfiguration: ConnectorConfiguration?
    ): JSONObject? {
        if (mrtdConfiguration == null) {
            return null
        }
        val jsonObject = JSONObject()
        if (mrtdConfiguration.getAllowedFIDs() != null) {
            val jsonArray = JSONArray()
            // Each file ID is written with toInt, so the JSON holds plain integers.
            for (fid in mrtdConfiguration.getAllowedFIDs()) {
                jsonArray.put(fid.toInt())
            }
            JsonUtils.putObject(jsonObject, "allowedFids", jsonArray)
        }
        JsonUtils.putObject(jsonObject, "AAEnabled", mrtdConfiguration.getAAEnabled())
        JsonUtils.putObject(jsonObject, "BACByDefaultEnabled", mrtdConfiguration.getBACByDefaultEnabled())
        // With no connector configuration, the base URL, HTTP retry count and wait period are not
        // written at all.
        if (connectorConfiguration != null) {
            JsonUtils.putObject(jsonObject, "clientServerBaseURL", connectorConfiguration.baseURL)
            JsonUtils.putObject(jsonObject, "clientServerHttpRetries", connectorConfiguration.httpRetries)
            JsonUtils.putObject(jsonObject, "clientServerHttpWaitPeriod", connectorConfiguration.httpWaitPeriod)
        }
        JsonUtils.putObject(jsonObject, "CSCAKeyStoreTypeName", mrtdConfiguration.getCSCAKeyStoreTypeName())
        JsonUtils.putObject(jsonObject, "debugModeEnabled", mrtdConfiguration.getDebugModeEnabled())
        JsonUtils.putObject(jsonObject, "extendedLengthAPDUEnabled", mrtdConfiguration.getExtendedLengthAPDUEnabled())
        JsonUtils.putObject(jsonObject, "DSCSEnabled", mrtdConfiguration.getDSCSEnabled())
        JsonUtils.putObject(jsonObject, "EACCAEnabled", mrtdConfiguration.getEACCAEnabled())
        // The document type is written as its toString text; a null type stays null.
        JsonUtils.putObject(jsonObject, "documentType", mrtdConfiguration.getDocumentType()?.toString())
        JsonUtils.putObject(
            jsonObject, "extendedLengthMaxBufferBlockSize", mrtdConfiguration.getExtendedLengthMaxBufferBlockSize()
        )
        JsonUtils.putObject(
            jsonObject, "NFCReaderModePresenceCheckDelay", mrtdConfiguration.getNFCReaderModePresenceCheckDelay()
        )
        JsonUtils.putObject(jsonObject, "PACEEnabled", mrtdConfiguration.getPACEEnabled())
        JsonUtils.putObject(jsonObject, "NFCMinimalIsoDepTimeout", mrtdConfiguration.getNFCMinimalIsoDepTimeout())
        JsonUtils.putObject(jsonObject, "accessControlPriority", mrtdConfiguration.getAccessControlPriority())
        return jsonObject
    }

    /**
     * Serializes the three visual-zone captures (front, back and custom) through vizCaptureToJson;
     * a side with no capture passes null to putObject.
     */
    @Throws(JSONException::class)
    fun vizToJson(viz: VIZ?): JSONObject? {
        if (viz == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "front", vizCaptureToJson(viz.getFront()))
        JsonUtils.putObject(jsonObject, "back", vizCaptureToJson(viz.getBack()))
        JsonUtils.putObject(jsonObject, "custom", vizCaptureToJson(viz.getCustom()))
        return jsonObject
    }

    /**
     * Writes one capture: the allowed page configurations, failure cause, cancellation time,
     * completion state by enum name, and the nested request and result objects.
     */
    @Throws(JSONException::class)
    fun vizCaptureToJson(vizCapture: VIZCapture?): JSONObject? {
        if (vizCapture == null) {
            return null
        }
        val jsonObject = JSONObject()
        // The allowed page configurations are copied into the array exactly as they are, without
        // conversion, and only when the list exists.
        if (vizCapture.getAllowedPageConfigurations() != null) {
            val jsonArray = JSONArray()
            for (allowedPageConfig in vizCapture.getAllowedPageConfigurations()) {
                jsonArray.put(allowedPageConfig)
            }
            JsonUtils.putObject(jsonObject, "allowedPageConfigurations", jsonArray)
        }
        JsonUtils.putObject(jsonObject, "failureCase", vizCapture.getFailureCause())
        JsonUtils.putObject(jsonObject, "cancelledAfter", vizCapture.getCancelledAfter())
        JsonUtils.putObject(jsonObject, "completion", enumName(vizCapture.getCompletion()))
        JsonUtils.putObject(jsonObject, "request", vizCaptureRequestToJson(vizCapture.getRequest()))
        JsonUtils.putObject(jsonObject, "result", vizCaptureResultToJson(vizCapture.getResult()))
        return jsonObject
    }

    /**
     * Writes the capture request settings: the description, each quality and content requirement,
     * the flags that allow requirements to be relaxed or ignored, the manual capture delay and MRZ
     * validation.
     */
    @Throws(JSONException::class)
    fun vizCaptureRequestToJson(vizCaptureRequest: VIZCaptureRequest?): JSONObject? {
        if (vizCaptureRequest == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "description", vizCaptureRequest.getDescription())
        JsonUtils.putObject(jsonObject, "requireSharpImage", vizCaptureRequest.getRequireSharpImage())
        JsonUtils.putObject(jsonObject, "requireNoGlareOnDocument", vizCaptureRequest.getRequireNoGlareOnDocument())
        JsonUtils.putObject(jsonObject, "requireNoFingerOnDocument", vizCaptureRequest.getRequireNoFingerOnDocument())
        JsonUtils.putObject(jsonObject, "requireMRZ", vizCaptureRequest.getRequireMRZ())
        JsonUtils.putObject(jsonObject, "requireQRCode", vizCaptureRequest.getRequireQRCode())
        JsonUtils.putObject(jsonObject, "requireFaceImage", vizCaptureRequest.getRequireFaceImage())
        JsonUtils.putObject(
            jsonObject,
            "allowLoweringQualityRequirements",
            vizCaptureRequest.getAllowLoweringQualityRequirements()
        )
        JsonUtils.putObject(
            jsonObject,
            "allowDisregardingMRZRequirement",
            vizCaptureRequest.getAllowDisregardingMRZRequirement()
        )
        JsonUtils.putObject(
            jsonObject,
            "allowDisregardingQRCodeRequirement",
            vizCaptureRequest.getAllowDisregardingQRCodeRequirement()
        )
        JsonUtils.putObject(
            jsonObject,
            "allowDisregardingFaceImageRequirement",
            vizCaptureRequest.getAllowDisregardingFaceImageRequirement()
        )
        JsonUtils.putObject(jsonObject, "allowManualCaptureAfter", vizCaptureRequest.getAllowManualCaptureAfter())
        JsonUtils.putObject(jsonObject, "mrzValidation", vizCaptureRequest.getMrzValidation())
        return jsonObject
    }

    /**
     * Writes how a capture turned out: the page configuration used, when the document was first
     * seen and when it was captured, the number of full-resolution attempts, the file size and the
     * image dimension.
     */
    @Throws(JSONException::class)
    fun vizCaptureResultToJson(vizCaptureResult: VIZCaptureResult?): JSONObject? {
        if (vizCaptureResult == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(
            jsonObject, "pageCaptureConfigurationName",
            vizCaptureResult.getPageCaptureConfigurationName()
        )
        JsonUtils.putObject(jsonObject, "documentFirstSeenAfter", vizCaptureResult.getDocumentFirstSeenAfter())
        JsonUtils.putObject(jsonObject, "documentCapturedAfter", vizCaptureResult.getDocumentCapturedAfter())
        JsonUtils.putObject(jsonObject, "numberOfFullResAttempts", vizCaptureResult.getNumberOfFullResAttempts())
        JsonUtils.putObject(jsonObject, "fileSize", vizCaptureResult.getFileSize())
        // The dimension goes through dimensionToString, so a missing width or height gives null
        // and logs an error.
        JsonUtils.putObject(jsonObject, "dimension", dimensionToString(vizCaptureResult.getDimension()))
        return jsonObject
    }

    /**
     * Serializes the front, back and custom VIZ images. The clientConfiguration is passed down so
     * each image's OCR session follows the same isOcrCommit rule as the top-level OCR session.
     */
    @Throws(JSONException::class)
    private fun vizImagesToJson(vizImages: VIZImages?, clientConfiguration: ClientConfiguration?): JSONObject? {
        if (vizImages == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(
            jsonObject,
            "vizFront",
            vizImageToJson(vizImages.getFrontVizImage(), clientConfiguration)
        )
        JsonUtils.putObject(
            jsonObject,
            "vizBack",
            vizImageToJson(vizImages.getBackVizImage(), clientConfiguration)
        )
        JsonUtils.putObject(
            jsonObject,
            "vizCustom",
            vizImageToJson(vizImages.getCustomVizImage(), clientConfiguration)
        )
        return jsonObject
    }

    /**
     * Writes one VIZ image: description, capture mode, quality criteria, detected features, and
     * the OCR and QR code sessions for that image.
     */
    @Throws(JSONException::class)
    private fun vizImageToJson(vizImage: VIZImage?, clientConfiguration: ClientConfiguration?): JSONObject? {
        if (vizImage == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "description", vizImage.getDescription())
        JsonUtils.putObject(jsonObject, "captureMode", enumName(vizImage.getCaptureMode()))
        JsonUtils.putObject(jsonObject, "qualityCriteria", qualityCriteriaToJson(vizImage.getQualityCriteria()))
        JsonUtils.putObject(jsonObject, "features", featuresToJson(vizImage.getFeatures()))
        JsonUtils.putObject(
            jsonObject,
            "ocrSession",
            vizOcrSessionToJson(vizImage.getVIZOCRSession(), clientConfiguration)
        )
        JsonUtils.putObject(jsonObject, "qrCodeSession", vizQrCodeSessionToJson(vizImage.getVIZQRCodeSession()))
        return jsonObject
    }

    /**
     * Writes the no-finger, no-glare and sharp-image criteria, each through
     * qualityCriterionToJson.
     */
    @Throws(JSONException::class)
    private fun qualityCriteriaToJson(qualityCriteria: QualityCriteria?): JSONObject? {
        if (qualityCriteria == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "noFinger", qualityCriterionToJson(qualityCriteria.getNoFinger()))
        JsonUtils.putObject(jsonObject, "noGlare", qualityCriterionToJson(qualityCriteria.getNoGlare()))
        JsonUtils.putObject(jsonObject, "sharpImage", qualityCriterionToJson(qualityCriteria.getSharpImage()))
        return jsonObject
    }

    /**
     * Writes whether a criterion was required and its result by enum name.
     */
    @Throws(JSONException::class)
    private fun qualityCriterionToJson(qualityCriterion: QualityCriterion?): JSONObject? {
        if (qualityCriterion == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "required", qualityCriterion.isRequired())
        JsonUtils.putObject(jsonObject, "result", enumName(qualityCriterion.getResult()))
        return jsonObject
    }

    /**
     * Writes the face image, MRZ, QR code and document features, each through featureToJson.
     */
    @Throws(JSONException::class)
    private fun featuresToJson(features: Features?): JSONObject? {
        if (features == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "faceImage", featureToJson(features.getFaceImage()))
        JsonUtils.putObject(jsonObject, "mrz", featureToJson(features.getMrz()))
        JsonUtils.putObject(jsonObject, "qrCode", featureToJson(features.getQRCode()))
        JsonUtils.putObject(jsonObject, "document", featureToJson(features.getDocument()))
        return jsonObject
    }

    /**
     * Writes where a feature was found, its result by enum name, and whether it was required.
     */
    @Throws(JSONException::class)
    private fun featureToJson(feature: Feature?): JSONObject? {
        if (feature == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "coordinates", rectToJson(feature.getCoordinates()))
        JsonUtils.putObject(jsonObject, "result", enumName(feature.getResult()))
        JsonUtils.putObject(jsonObject, "required", feature.isRequired())
        return jsonObject
    }

    /**
     * Copies the x, y, width and height of a rectangle into an object.
     */
    @Throws(JSONException::class)
    private fun rectToJson(coordinates: Rect?): JSONObject? {
        if (coordinates == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "x", coordinates.x)
        JsonUtils.putObject(jsonObject, "y", coordinates.y)
        JsonUtils.putObject(jsonObject, "width", coordinates.width)
        JsonUtils.putObject(jsonObject, "height", coordinates.height)
        return jsonObject
    }

    /**
     * Writes the MRZ text and type read from one VIZ image. Like ocrSessionToJson, it returns null
     * when a client configuration is given and its isOcrCommit is false.
     */
    @Throws(JSONException::class)
    private fun vizOcrSessionToJson(vizocrSession: VIZOCRSession?, clientConfiguration: ClientConfiguration?): JSONObject? {
        if (vizocrSession == null || (clientConfiguration != null && !clientConfiguration.isOcrCommit)) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "mrz", vizocrSession.getMRZ())
        JsonUtils.putObject(jsonObject, "mrzType", enumName(vizocrSession.getMrzType()))
        return jsonObject
    }

    /**
     * Writes the decoded QR result and the QR code type by enum name.
     */
    @Throws(JSONException::class)
    private fun vizQrCodeSessionToJson(vizqrCodeSession: VIZQRCodeSession?): JSONObject? {
        if (vizqrCodeSession == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "qrResult", vizqrCodeSession.getQRResult())
        JsonUtils.putObject(jsonObject, "qrCodeType", enumName(vizqrCodeSession.getQRCodeType()))
        return jsonObject
    }

    /**
     * Wraps the API call metadata. The metadata is added only through putObjectIfNotEmpty, and
     * readIDSessionToJson uses the same helper for the returned object.
     */
    @Throws(JSONException::class)
    private fun API_TO_JSON(api: API?): JSONObject? {
        if (api == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObjectIfNotEmpty(jsonObject, "metadata", apiMetadataToJson(api.getMetadata()))
        return jsonObject
    }

    /**
     * Writes timing records for the getDocumentInfo and getDeviceInfo calls, each through the
     * IfNotEmpty variant.
     */
    @Throws(JSONException::class)
    private fun apiMetadataToJson(metadata: Metadata?): JSONObject? {
        if (metadata == null) {
            return null
        }
        val jsonObject = JSONObject()
        JsonUtils.putObjectIfNotEmpty(jsonObject, "getDocumentInfo", apiCallToJson(metadata.getGetDocumentInfo()))
        JsonUtils.putObjectIfNotEmpty(jsonObject, "getDeviceInfo", apiCallToJson(metadata.getGetDeviceInfo()))
        return jsonObject
    }

    /**
     * Writes the duration and timeout of one API call.
     */
    @Throws(JSONException::class)
    private fun apiCallToJson(apiCall: APICall?): JSONObject? {
        if (apiCall == null) {
            return null
        }

        val jsonObject = JSONObject()
        JsonUtils.putObject(jsonObject, "duration", apiCall.getDuration())
        JsonUtils.putObject(jsonObject, "timeout", apiCall.getTimeout())

        return jsonObject
    }

    /**
     * Formats a dimension as "width x height", for example 640 and 480 give "640 x 480". Returns
     * null and logs an error with Log.e when the dimension, its width or its height is null, so
     * callers get null instead of text that contains "null".
     */
    fun dimensionToString(dimension: Dimension?): String? {
        if (dimension == null) {
            Log.e("CSRIDSessionSerializer", "Dimension is null")
            return null
        } else {
            // The width and height are copied into local values so both can be checked for null
            // before they are used.
            val width = dimension.width
            val height = dimension.height
            if (width == null || height == null) {
                Log.e("CSRIDSessionSerializer", "Invalid dimension, width or height is null")
                return null
            }
            return "" + dimension.width + " x " + dimension.height
        }
    }
}
