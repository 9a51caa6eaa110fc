/*
 * Holds an NFC session read from an identity document and turns it into JSON for a server. It also
 * serves the Active Authentication challenge and fetches the Chip Authentication challenge over
 * HTTP. populateJson fills a caller-supplied object with the document type, access control status,
 * verification status, filtered data files and features, and each part is built by its own private
 * helper. Chip Authentication works in two steps: requestCAChallenge starts an HTTP request and
 * stores it in ongoingCARequest, and getCAChallenge later waits up to two seconds for that request
 * and parses its response. The DG filter is kept as a set of file ids so isFileIncluded can test
 * each file's fid directly.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.math.BigInteger
import java.security.cert.Certificate
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.mrtd.model.DGsEnum
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.NFCFile
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.VerificationStatus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both challenge providers itself, so the reading code asks this same session for the
 * AA challenge and for the CA challenge.
 */
class ClientServerNfcSession : NFCSession, ActiveAuthenticationChallengeProvider, ChipAuthenticationChallengeProvider {
    private val connectorConfiguration: ConnectorConfiguration
    /**
     * Supplies both the AA challenge bytes and the session id that the CA request is sent with.
     */
    private val aaChallenge: ActiveAuthenticationChallenge
    private val transportEncryptionCertificate: Certificate?
    private val icaoDGsFilter: Set<Short>?

    @Transient
    private var ongoingCARequest: FutureTask<HttpResponse>? = null

    /**
     * Takes the DG filter as raw file ids and copies it, so later changes to the caller's set do
     * not change which files are sent; a null filter means no filtering.
     */
    private constructor(
        aaChallenge: ActiveAuthenticationChallenge,
        connectorConfiguration: ConnectorConfiguration,
        allowedDGes: Set<Short>?,
        transportEncryptionCertificate: Certificate?,
        previousSession: NFCSession?
    ) : super(previousSession) {
        this.aaChallenge = aaChallenge
        this.connectorConfiguration = connectorConfiguration
        this.transportEncryptionCertificate = transportEncryptionCertificate
        this.icaoDGsFilter = if (allowedDGes != null) HashSet(allowedDGes) else null

        // Session data is reset only for a fresh session; when a previous session is given, the
        // data carried over by super is kept, which copy() relies on.
        if (previousSession == null) {
            resetNFCSessionData()
        }
    }

    /**
     * Converts the enum filter to file ids through DGsEnum.convertToIdSet and always starts a
     * fresh session.
     */
    constructor(
        aaChallenge: ActiveAuthenticationChallenge,
        connectorConfiguration: ConnectorConfiguration,
        icaoDGsFilter: Set<DGsEnum>?,
        transportEncryptionCertificate: Certificate?
    ) : this(
        aaChallenge,
        connectorConfiguration,
        if (icaoDGsFilter != null) DGsEnum.convertToIdSet(icaoDGsFilter) else null,
        transportEncryptionCertificate,
        null
    )

    /**
     * True when the challenge is not an ActiveAuthChallengeImpl, or when isExpired() returns false.
     */
    val isAaChallengeValid: Boolean
        get() = aaChallenge !is ActiveAuthChallengeImpl || !aaChallenge.isExpired

    /**
     * Read from the AA challenge, so the CA request is tied to the same server session as the AA
     * challenge.
     */
    val sessionId: String
        get() = aaChallenge.sessionId

    override fun getAAChallenge(): ByteArray = aaChallenge.challenge

    @Throws(JSONException::class)
    private fun buildAccessControlJson(): JSONObject {
        val acDetails = JSONObject()

        // putOpt skips null values, so a status with missing fields yields only the keys it has;
        // with no status at all the object stays empty.
        getAccessControlStatus()?.let { accessControlStatus ->
            acDetails.putOpt("BAC", accessControlStatus.bac?.name)
            acDetails.putOpt("BACReason", accessControlStatus.bacReason?.name)
            acDetails.putOpt("PACE", accessControlStatus.pace?.name)
            acDetails.putOpt("PACEReason", accessControlStatus.paceReason?.name)
            acDetails.putOpt("EACTA", accessControlStatus.eacta?.name)
            acDetails.putOpt("EACTAReason", accessControlStatus.eactaReason)

            accessControlStatus.paceInfo?.let {
                val paceAlgoOid = it.objectIdentifier
                if (!paceAlgoOid.isNullOrEmpty()) {
                    acDetails.put("usedPACEAlgorithmOID", paceAlgoOid)
                }
                val domainParameterId = it.parameterId
                // The domain parameter id is sent only when below Int.MAX_VALUE, so toInt() cannot
                // wrap; an id of 13 is sent as 13, while a larger value is left out.
                if (domainParameterId < BigInteger.valueOf(Int.MAX_VALUE.toLong())) {
                    acDetails.put("usedPACEDomainParametersID", domainParameterId.toInt())
                }
            }
            accessControlStatus.credentialTypesUsed?.let {
                // An empty or null list adds no key; null entries are dropped and the rest are
                // sent as their toString() text.
                if (it.isNotEmpty()) {
                    acDetails.put("credentialTypesUsed", JSONArray().apply {
                        it.filterNotNull().forEach { crdTyUsed -> put(crdTyUsed.toString()) }
                    })
                }
            }
        }
        return acDetails
    }

    @Throws(JSONException::class)
    private fun dataFilesToJson(): JSONArray {
        val fileDetails = JSONArray()
        // Only files that pass isFileIncluded are sent, each as its fid plus its content in Base64
        // without line breaks.
        data.filter(this::isFileIncluded)
            .forEach { file ->
                fileDetails.put(JSONObject().apply {
                    put("fid", file.fid)
                    put("data", Base64.encodeToString(file.content, Base64.NO_WRAP))
                })
            }
        return fileDetails
    }

    /**
     * Writes into the given object rather than returning a new one, so the caller can add its own
     * fields; keys set here replace any existing keys of the same name.
     */
    @Throws(JSONException::class)
    fun populateJson(data: JSONObject) {
        when (documentType) {
            DocumentType.ICAO_MRTD -> data.put("documentType", "ICAO_MRTD")
            DocumentType.EU_EDL -> data.put("documentType", "EU_EDL")
        }
        data.put("accessControlStatus", buildAccessControlJson())
        data.put("verificationStatus", verificationStatusToJson())
        data.put("data", dataFilesToJson())

        // With null features the key is left out; otherwise each feature becomes one array
        // element.
        features?.apply {
            val featuresJson = JSONArray()
            forEach(featuresJson::put)
            data.put("features", featuresJson)
        }
    }

    @Throws(JSONException::class)
    private fun verificationStatusToJson() = JSONObject().apply {
        // With no verification status the object stays empty; otherwise every status and reason is
        // sent by enum name, with the AA and CA results nested.
        getVerificationStatus()?.apply {
            put("AA", aa.name)
            put("AAReason", aaReason.name)
            put("DS", ds.name)
            put("DSReason", dsReason.name)
            put("CS", cs.name)
            put("CSReason", csReason.name)
            put("HT", ht.name)
            put("HTReason", htReason.name)
            put("AAResult", aaResultToJson(this))
            put("CAResult", caResultToJson(this))
        }
    }

    @Throws(JSONException::class)
    private fun caResultToJson(verificationStatus: VerificationStatus): JSONObject {
        return JSONObject().apply {
            verificationStatus.eaccaResult?.let {
                // Each part of the CA result is Base64-encoded without line breaks; the key id
                // goes through toByteArray() first.
                val pcdPublicKeyBytes = it.pcdPublicKey?.let { key ->
                    Base64.encodeToString(key.encoded, Base64.NO_WRAP)
                }
                val keyId: String? = it.keyId?.let { id ->
                    Base64.encodeToString(id.toByteArray(), Base64.NO_WRAP)
                }
                val encryptedResponseBytes: String? = it.encryptedResponse
                    ?.let { encryptedResponse -> Base64.encodeToString(encryptedResponse.bytes, Base64.NO_WRAP) }
                // org.json removes a key when put is given null, so absent parts of the CA result
                // are left out instead of written as null.
                put("keyId", keyId)
                put("pcdPublicKeyBytes", pcdPublicKeyBytes)
                put("oid", it.oid)
                put("encryptedResponseBytes", encryptedResponseBytes)
            }
        }
    }

    @Throws(JSONException::class)
    private fun aaResultToJson(verificationStatus: VerificationStatus): JSONObject {
        return JSONObject().apply {
            verificationStatus.aaResult?.let {
                // Only the AA response bytes are sent; a missing result or response leaves an
                // empty object.
                it.response?.let { response ->
                    put("response", Base64.encodeToString(response, Base64.NO_WRAP))
                }
            }
        }
    }

    /**
     * Passing super.copy() as the previous session makes the private constructor skip the reset,
     * so the copy keeps the read data, challenge, configuration, filter and certificate; its
     * ongoingCARequest starts as null.
     */
    override fun copy(): NFCSession {
        return ClientServerNfcSession(aaChallenge, connectorConfiguration, icaoDGsFilter, transportEncryptionCertificate, super.copy())
    }

    /**
     * Reads the field once so the check and the wait use the same request. If none exists yet, one
     * is started but this call still returns null because the local copy stays null; a later call
     * waits on it.
     */
    override fun getCAChallenge(dg14Contents: ByteArray): ChipAuthChallengeImpl? {
        val request = ongoingCARequest
        if (request == null) {
            requestCAChallenge(dg14Contents)
        }
        request?.let {
            try {
                // Blocks for at most CA_CHALLENGE_GET_TIMEOUT_MS; on interruption, timeout or a
                // failed request the cause is logged and null is returned.
                val mimeResponsePart = it.get(CA_CHALLENGE_GET_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                return ChipAuthChallengeImpl.parse(mimeResponsePart)
            } catch (e: InterruptedException) {
                Log.w(TAG, "Request for BlindedCAParameters was interrupted!", e)
            } catch (e: TimeoutException) {
                Log.w(TAG, "Request for BlindedCAParameters timed out!", e)
            } catch (e: ExecutionException) {
                Log.w(TAG, "Request for BlindedCAParameters has thrown an exception!", e)
            }
        }
        return null
    }

    /**
     * Keeps one request per session: a pending request, or one that finished successfully, blocks
     * a new one, while one that ended with an exception is replaced.
     */
    override fun requestCAChallenge(dg14Contents: ByteArray) {
        ongoingCARequest?.let {
            var requestOngoing = true
            // On a finished request get() returns at once; success or interruption keeps the
            // request in place, and only ExecutionException lets a new one be sent.
            if (it.isDone) {
                requestOngoing = false
                try {
                    it.get()
                    requestOngoing = true
                } catch (e: ExecutionException) {
                    // a failed request may be issued again
                } catch (e: InterruptedException) {
                    requestOngoing = true
                }
            }
            if (requestOngoing) {
                Log.d(TAG, "Ignoring request for EAC-CA parameters. Request is already pending.")
                return
            }
        }
        try {
            // The request carries the session id, the DG14 bytes and the transport certificate,
            // and the resulting future is stored for getCAChallenge to wait on.
            ongoingCARequest = ChipAuthChallengeImpl.buildRequest(
                connectorConfiguration,
                sessionId,
                dg14Contents,
                transportEncryptionCertificate
            ).execute()
        } catch (e: IOException) {
            // When building the request throws IOException nothing new is stored, so a later call
            // can try again.
            Log.d(TAG, "Ignoring request for EAC-CA parameters. Request could not be constructed!")
        }
    }

    private fun isFileIncluded(file: NFCFile?): Boolean {
        // Files without content are never sent, whatever the filter says.
        if (file == null || file.content == null) {
            return false
        }

        // EF.COM, EF.SOD, DG14 and DG15 are always included
        val fid = file.fid
        if (fid == 286.toShort() || fid == 285.toShort() || fid == 270.toShort() || fid == 271.toShort()) {
            return true
        }

        // Other files are kept only if their fid is in the filter; with no filter every file with
        // content is sent.
        icaoDGsFilter?.let {
            return it.contains(fid)
        }

        return true
    }

    companion object {
        private const val TAG = "ClientServerNFCSession"
        private const val CA_CHALLENGE_GET_TIMEOUT_MS = 2000L
    }
}
