// Stand-in for the verification server (the OData client service the connector talks to), which
// cannot be had. A small HTTPS server on this machine (JDK HttpsServer, self-signed key made at run
// time) that computes every answer: it issues and remembers challenges and sessions with their
// expiry, computes blinded chip-authentication parameters from the DG14 it is sent (JMRTD), parses
// the $batch commit, keeps the session and answers the verdicts it reaches on the chip read (active
// authentication, data-group hashes against EF.SOD), answers the device NFC location from a small table of
// its own and document information from its own document database, records analytics events and
// answers the iProov verify-token poll from the state of the session.
package nl.galtatia.iddoc.connector.standin

import com.renvovo.idscan.bento.enterprice.server.StandInCertificate
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import net.sf.scuba.smartcards.CommandAPDU
import nl.galtatia.docmetadata.AccessControlLimitationType
import nl.galtatia.docmetadata.DocumentInfo
import nl.galtatia.docmetadata.DocumentVersion
import nl.galtatia.docmetadata.MetadataDB
import nl.galtatia.docmetadata.ReadLocationInfo
import nl.galtatia.docmetadata.SupportType
import nl.galtatia.docmetadata.ValidityDuration
import nl.galtatia.docmetadata.ValidityRange
import net.sf.scuba.smartcards.ResponseAPDU
import java.security.MessageDigest
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA224Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA384Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.ISO9796d2Signer
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.protocol.EACCAProtocol
import org.jmrtd.protocol.SecureMessagingWrapper
import org.json.JSONArray
import org.json.JSONObject

class VerificationServerStandIn(
    /** The credential a caller must send: access key, ready token (SaaS) or OAuth bearer token. */
    private val accessKey: String,
    /** How long an issued challenge (and the session it opens) stays valid. */
    var challengeLifetimeMillis: Long = 10 * 60 * 1000L,
    /** Data groups the server asks for; empty means no filter. */
    private val dgsFilter: List<String> = emptyList(),
    private val analyticsPostingEnabled: Boolean = true
) {
    class IssuedSession(
        val sessionId: String,
        val challenge: ByteArray,
        val expiryTime: Long,
        val jwtToken: String
    ) {
        @Volatile var caWrapper: SecureMessagingWrapper? = null
        @Volatile var committed: JSONObject? = null
        @Volatile var caVerified: Boolean? = null
        @Volatile var aaVerified: Boolean? = null
        val images = ConcurrentHashMap<String, ByteArray>()
        val tokenRequests = java.util.concurrent.atomic.AtomicInteger()
    }

    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also { random.nextBytes(it) }
    val sessions = ConcurrentHashMap<String, IssuedSession>()
    val analyticsEvents = CopyOnWriteArrayList<JSONObject>()

    /** manufacturer|model (lower case) to the NFC antenna location code 1..13. */
    private val nfcLocations = mapOf(
        "samsung|sm-g991b" to 3,
        "google|pixel 7" to 5,
        "fairphone|fp4" to 8,
        "robolectric|robolectric" to 2
    )

    /** The server's own document database: the documents it knows, with their versions. */
    private val documentTable = MetadataDB(System.currentTimeMillis(), listOf(
        document("NLD", "P", DocumentVersion("20140309", null, SupportType.SUPPORTED, ReadLocationInfo.PASSPORT_INNER_BACK_MIDDLE,
            AccessControlLimitationType.NONE, true, setOf(ValidityRange(ValidityDuration(10, 0), 18, 120)), null, null)),
        document("UTO", "P", DocumentVersion("20100101", null, SupportType.SUPPORTED, ReadLocationInfo.PASSPORT_FRONT_MIDDLE,
            AccessControlLimitationType.NONE, false, emptySet(), null, null)),
        document("NLD", "DL", DocumentVersion(1, "20131101", null, SupportType.SUPPORTED, ReadLocationInfo.DL_MIDDLE,
            AccessControlLimitationType.NONE, false, emptySet(), null, null))
    ))

    private fun document(country: String, code: String, version: DocumentVersion) = DocumentInfo(country, code, setOf(version))

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** PEM of the self-signed certificate, for HttpRequest.setupPinning. */
    lateinit var certificatePem: String
        private set

    /**
     * The request handling; it can be mounted under any context path of another server, the path
     * of the context is taken off the request path.
     */
    val handler = HttpHandler { exchange -> handle(exchange) }

    /** Starts on 127.0.0.1 with a fresh key and returns the base URL (ending in "/"). */
    fun start(contextPath: String = "/odata/v1/ODataServlet/"): URL {
        val identity = StandInCertificate()
        certificatePem = "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(identity.certificate.encoded) +
            "\n-----END CERTIFICATE-----\n"
        val httpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        httpsServer.httpsConfigurator = HttpsConfigurator(identity.sslContext())
        httpsServer.createContext(contextPath, handler)
        executor = Executors.newCachedThreadPool().also { httpsServer.executor = it }
        httpsServer.start()
        server = httpsServer
        return URL("https://127.0.0.1:${httpsServer.address.port}$contextPath")
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    private class Reply(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun json(status: Int, body: Any) = Reply(status, "application/json", body.toString().toByteArray())
    private fun text(status: Int, body: String) = Reply(status, "text/plain", body.toByteArray())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.removePrefix(exchange.httpContext.path.trimEnd('/')).trimStart('/')
            val body = exchange.requestBody.readBytes()
            val headers = exchange.requestHeaders
            // Under RFC 7235 the auth scheme is case-insensitive, but this stub accepts only the
            // exact spelling "Bearer " followed by the key, so a lower-case scheme gets 401.
            if (headers.getFirst("X-Galtatia-Authorization") != accessKey &&
                headers.getFirst("Galtatia-SaaS-Authorization") != accessKey &&
                headers.getFirst("Authorization") != "Bearer $accessKey") {
                text(401, "Unauthorized")
            } else {
                route(exchange, java.net.URLDecoder.decode(path, "UTF-8"), body)
            }
        } catch (e: Exception) {
            text(400, "Bad request: ${e.message}")
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange, path: String, body: ByteArray): Reply {
        val method = exchange.requestMethod
        return when {
            method == "GET" && path == "getConfig()" -> config()
            method == "GET" && path.startsWith("getChallenges(") -> challenges(path)
            method == "POST" && path == "getBlindedCAParameters" -> blindedCaParameters(JSONObject(String(body)))
            method == "POST" && path == "\$batch" ->
                batch(exchange.requestHeaders.getFirst("Content-Type") ?: "", body)
            method == "POST" && path == "iproov/api/v2/verifyToken" ->
                iproovVerifyToken(JSONObject(String(body)).optString("sessionID", null))
            else -> {
                // The remaining calls belong to an open session.
                val session = sessionOf(exchange) ?: return text(401, "Session token missing, unknown or expired")
                when {
                    method == "POST" && path == "metadata/device/nfclocation" -> nfcLocation(JSONObject(String(body)))
                    method == "POST" && path == "metadata/document/icao/information" ->
                        documentInfo(JSONObject(String(body)), "ICAO")
                    method == "POST" && path == "metadata/document/edl/information" ->
                        documentInfo(JSONObject(String(body)), "EDL")
                    method == "POST" && path == "analytics/events" -> analytics(session, JSONArray(String(body)))
                    else -> text(404, "Not found: $path")
                }
            }
        }
    }

    private fun sessionOf(exchange: HttpExchange): IssuedSession? {
        val bearer = exchange.requestHeaders.getFirst("X-Galtatia-Session-Authorization") ?: return null
        val token = bearer.removePrefix("Bearer ")
        val parts = token.split(".")
        if (parts.size != 3 || !sign("${parts[0]}.${parts[1]}").contentEquals(Base64.getUrlDecoder().decode(parts[2]))) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val session = sessions[claims.getString("sid")] ?: return null
        return if (claims.getLong("exp") * 1000 < System.currentTimeMillis()) null else session
    }

    private fun config(): Reply = json(200, JSONObject()
        .put("version", 5)
        .put("config", JSONObject()
            .put("application_session_type", "STANDARD")
            .put("dgs_filter_enabled", dgsFilter.isNotEmpty())
            .put("icao_dgs_filter", JSONArray(dgsFilter))
            .put("viz", JSONObject().put("commit", true))
            .put("ocr", JSONObject().put("commit", true))
            .put("transport_encryption_certificate", JSONObject.NULL)
            .put("analytics", JSONObject()
                .put("posting_enabled", analyticsPostingEnabled)
                .put("exclude_viz_and_data_groups_data", false))))

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun challenges(path: String): Reply {
        val number = Regex("number=(\\d+)").find(path)?.groupValues?.get(1)?.toInt() ?: 1
        val now = System.currentTimeMillis()
        val values = JSONArray()
        repeat(number) {
            val sessionId = UUID.randomUUID().toString()
            val challenge = ByteArray(8).also { random.nextBytes(it) }
            val expiry = now + challengeLifetimeMillis
            val enc = Base64.getUrlEncoder().withoutPadding()
            val head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray())
            val claims = enc.encodeToString(JSONObject().put("sid", sessionId).put("exp", expiry / 1000).toString().toByteArray())
            val jwt = "$head.$claims.${enc.encodeToString(sign("$head.$claims"))}"
            sessions[sessionId] = IssuedSession(sessionId, challenge, expiry, jwt)
            values.put(JSONObject()
                .put("challenge", Base64.getEncoder().encodeToString(challenge))
                .put("expiryTime", expiry)
                .put("sessionId", sessionId)
                .put("jwtToken", jwt))
        }
        val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return Reply(200, "application/json", JSONObject().put("value", values).toString().toByteArray(),
            mapOf("X-Galtatia-Date" to date.format(Date(now))))
    }

    private fun openSession(sessionId: String?): IssuedSession? {
        val session = sessions[sessionId ?: return null] ?: return null
        return if (session.expiryTime < System.currentTimeMillis()) null else session
    }

    /** Computes blinded CA parameters: an ephemeral key on the chip key's domain and a wrapped READ BINARY. */
    private fun blindedCaParameters(request: JSONObject): Reply {
        val session = openSession(request.optString("sessionId", null)) ?: return text(410, "Session unknown or expired")
        val dg14 = DG14File(ByteArrayInputStream(Base64.getDecoder().decode(request.getString("dg14Contents"))))
        val publicKeyInfo = dg14.securityInfos.filterIsInstance<ChipAuthenticationPublicKeyInfo>().firstOrNull()
            ?: return text(422, "DG14 holds no chip authentication public key")
        val caInfo = dg14.securityInfos.filterIsInstance<ChipAuthenticationInfo>()
            .firstOrNull { publicKeyInfo.keyId == null || it.keyId == null || it.keyId == publicKeyInfo.keyId }
        val chipKey = publicKeyInfo.subjectPublicKey
        val agreement = if (chipKey is ECPublicKey) "ECDH" else "DH"
        val oid = caInfo?.objectIdentifier
            ?: if (agreement == "ECDH") ChipAuthenticationInfo.ID_CA_ECDH_3DES_CBC_CBC else ChipAuthenticationInfo.ID_CA_DH_3DES_CBC_CBC
        val generator = KeyPairGenerator.getInstance(agreement, org.jmrtd.Util.getBouncyCastleProvider())
        generator.initialize(if (chipKey is ECPublicKey) chipKey.params else (chipKey as javax.crypto.interfaces.DHPublicKey).params)
        val ephemeral = generator.generateKeyPair()
        val secret = EACCAProtocol.computeSharedSecret(agreement, chipKey, ephemeral.private)
        val wrapper = EACCAProtocol.restartSecureMessaging(oid, secret, 256, true)
        val command = wrapper.wrap(CommandAPDU(0x00, 0xB0, 0x8E, 0x00, 200))
        session.caWrapper = wrapper
        val keyId = publicKeyInfo.keyId
        return json(200, JSONObject()
            .put("keyId", if (keyId == null) "null" else Base64.getEncoder().encodeToString(org.jmrtd.Util.i2os(keyId)))
            .put("oid", oid)
            .put("pcdPublicKeyBytes", Base64.getEncoder().encodeToString(ephemeral.public.encoded))
            .put("challengeBytes", Base64.getEncoder().encodeToString(command.bytes)))
    }

    private class BatchPart(val headers: Map<String, String>, val body: ByteArray)

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** Splits a MIME body at its boundary; each part gives its headers and body. */
    private fun splitMultipart(data: ByteArray, boundary: String): List<BatchPart> {
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<BatchPart>()
        var start = indexOf(data, delimiter, 0)
        while (start >= 0) {
            val afterDelimiter = start + delimiter.size
            if (afterDelimiter + 1 < data.size && data[afterDelimiter] == '-'.code.toByte() && data[afterDelimiter + 1] == '-'.code.toByte()) break
            val next = indexOf(data, delimiter, afterDelimiter)
            if (next < 0) break
            // The CRLF before the next delimiter belongs to the delimiter.
            val end = if (next >= 2 && data[next - 2] == '\r'.code.toByte()) next - 2 else next
            parts.add(parseEntity(data.copyOfRange(afterDelimiter + 2, end)))
            start = next
        }
        return parts
    }

    private fun parseEntity(data: ByteArray): BatchPart {
        val split = indexOf(data, "\r\n\r\n".toByteArray(), 0)
        val head = if (split < 0) String(data) else String(data, 0, split)
        val headers = head.split("\r\n").filter { it.contains(":") }
            .associate { it.substringBefore(":").trim() to it.substringAfter(":").trim() }
        return BatchPart(headers, if (split < 0) ByteArray(0) else data.copyOfRange(split + 4, data.size))
    }

    private fun batch(contentType: String, body: ByteArray): Reply {
        val boundary = contentType.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=") ?: return text(400, "No multipart boundary")
        val answers = mutableListOf<ByteArray>()
        var session: IssuedSession? = null
        // OData batches may nest change sets as multipart/mixed parts, but here every part is read
        // as a single application/http request. A change set part therefore gets a 400 answer, or
        // fails to parse.
        for (part in splitMultipart(body, boundary)) {
            // Each part is an application/http request: request line, headers, blank line, body.
            val requestLineEnd = indexOf(part.body, "\r\n".toByteArray(), 0)
            val requestLine = String(part.body, 0, requestLineEnd).split(" ")
            val inner = parseEntity(part.body.copyOfRange(requestLineEnd + 2, part.body.size))
            answers.add(when {
                requestLine[0] == "POST" && requestLine[1] == "newSession" -> {
                    val committed = JSONObject(String(inner.body)).getJSONObject("session")
                    val open = openSession(committed.optString("sessionId", null))
                    if (open == null) {
                        embedded(410, "Gone", "text/plain", "Session unknown or expired".toByteArray())
                    } else if (open.committed != null) {
                        embedded(409, "Conflict", "text/plain", "Session already committed".toByteArray())
                    } else {
                        session = open
                        embedded(201, "Created", "application/json", keepSession(open, committed).toString().toByteArray())
                    }
                }
                requestLine[0] == "PUT" && session != null -> {
                    session!!.images[requestLine[1]] = inner.body
                    embedded(204, "No Content", null, ByteArray(0))
                }
                else -> embedded(400, "Bad Request", "text/plain", "Unexpected batch request".toByteArray())
            })
        }
        val responseBoundary = "batchresponse_" + UUID.randomUUID()
        val out = ByteArrayOutputStream()
        for (answer in answers) {
            out.write("--$responseBoundary\r\nContent-Type: application/http\r\nContent-Length: ${answer.size}\r\n\r\n".toByteArray())
            out.write(answer)
            out.write("\r\n".toByteArray())
        }
        out.write("--$responseBoundary--\r\n".toByteArray())
        return Reply(200, "multipart/mixed; boundary=$responseBoundary", out.toByteArray())
    }

    private fun embedded(status: Int, reason: String, contentType: String?, body: ByteArray): ByteArray {
        val head = StringBuilder("HTTP/1.1 $status $reason\r\n")
        if (contentType != null) head.append("Content-Type: $contentType\r\n")
        head.append("Content-Length: ${body.size}\r\n\r\n")
        return head.toString().toByteArray() + body
    }

    /** Keeps the committed session and answers it with what the server reads out of it. */
    private fun keepSession(session: IssuedSession, committed: JSONObject): JSONObject {
        session.committed = committed
        val nfc = committed.optJSONObject("nfcSession")
        val files = HashMap<Int, ByteArray>()
        nfc?.optJSONArray("data")?.let { data ->
            for (i in 0 until data.length()) {
                val file = data.getJSONObject(i)
                files[file.getInt("fid") and 0xFFFF] = Base64.getDecoder().decode(file.getString("data"))
            }
        }
        // The chip's answer to the wrapped command only opens with the keys this server made.
        val encrypted = nfc?.optJSONObject("verificationStatus")?.optJSONObject("CAResult")?.optString("encryptedResponseBytes", null)
        val wrapper = session.caWrapper
        if (encrypted != null && wrapper != null) {
            session.caVerified = try {
                wrapper.unwrap(ResponseAPDU(Base64.getDecoder().decode(encrypted))).sw == 0x9000
            } catch (e: Exception) {
                false
            }
        }
        // The chip signed the challenge this server issued; DG15 holds the key to check it with.
        val aaResponse = nfc?.optJSONObject("verificationStatus")?.optJSONObject("AAResult")?.optString("response", null)
        val dg15 = files[0x010F]
        if (aaResponse != null && dg15 != null) {
            session.aaVerified = verifyActiveAuthentication(
                DG15File(ByteArrayInputStream(dg15)).publicKey, session.challenge, Base64.getDecoder().decode(aaResponse))
        }
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val answer = JSONObject()
        for (key in listOf("sessionId", "instanceId", "clientId", "deviceId", "opaqueId")) {
            answer.put(key, committed.opt(key) ?: JSONObject.NULL)
        }
        answer.put("sessionType", "STANDARD")
        answer.put("creationDate", iso.format(Date()))
        answer.put("expiryDate", iso.format(Date(session.expiryTime)))
        val dataGroups = files[0x011E]?.let { com ->
            COMFile(ByteArrayInputStream(com)).tagList.map { LDSFileUtil.lookupDataGroupNumberByTag(it) }
        }
        files[0x0101]?.let { dg1Bytes ->
            val mrz = DG1File(ByteArrayInputStream(dg1Bytes)).mrzInfo
            answer.put("documentContent", JSONObject()
                .put("@odata.type", "#nl.galtatia.mrtd.model.ICAODocumentContent")
                .put("documentCode", mrz.documentCode)
                .put("issuingCountry", mrz.issuingState)
                .put("documentNumber", mrz.documentNumber)
                .put("dateOfBirth", mrz.dateOfBirth)
                .put("dateOfExpiry", mrz.dateOfExpiry)
                .put("primaryIdentifier", mrz.primaryIdentifier)
                .put("secondaryIdentifier", mrz.secondaryIdentifier.replace('<', ' ').trim())
                .put("nationality", mrz.nationality)
                .put("gender", mrz.gender.toString())
                .put("personalNumber", mrz.personalNumber)
                .put("MRZString", mrz.toString().replace("\n", ""))
                .put("datagroupNumbers", JSONArray(dataGroups ?: emptyList<Int>())))
        }
        answer.put("nfcSession", nfcVerdicts(nfc?.optString("documentType", null), aaResponse, files, session))
        return answer
    }

    /** The verdicts on the committed chip read: its active authentication, and its data groups' hashes against EF.SOD. */
    private fun nfcVerdicts(documentType: String?, aaResponse: String?, files: Map<Int, ByteArray>, session: IssuedSession): JSONObject {
        val base64 = Base64.getEncoder()
        val status = JSONObject()
        when (session.aaVerified) {
            true -> status.put("AA", "PRESENT_SUCCEEDED").put("AAReason", "SIGNATURE_CHECKED")
            false -> status.put("AA", "PRESENT_FAILED").put("AAReason", "SIGNATURE_FAILURE")
            null -> status.put("AA", if (files.containsKey(0x010F)) "PRESENT_NOT_CHECKED" else "NOT_PRESENT")
        }
        aaResponse?.let {
            status.put("AAResult", JSONObject().put("challenge", base64.encodeToString(session.challenge)).put("response", it))
        }
        files[0x011D]?.let { sodBytes ->
            val sod = SODFile(ByteArrayInputStream(sodBytes))
            val digest = MessageDigest.getInstance(sod.digestAlgorithm)
            val hashResults = JSONArray()
            var allMatch = true
            // ICAO 9303 passive authentication also checks the signature on EF.SOD and its
            // document signer certificate. This stub never checks that signature and only compares
            // each data group's hash with the one EF.SOD lists; a data group that EF.SOD does not
            // list counts as a mismatch.
            for ((fid, content) in files) {
                if (fid == 0x011D || fid == 0x011E) continue
                val dataGroup = LDSFileUtil.lookupDataGroupNumberByFID(fid.toShort())
                val computed = digest.digest(content)
                val stored = sod.dataGroupHashes[dataGroup]
                allMatch = allMatch && stored != null && stored.contentEquals(computed)
                hashResults.put(JSONObject().put("dataGroup", dataGroup)
                    .put("computedHash", base64.encodeToString(computed)).put("storedHash", stored?.let { base64.encodeToString(it) }))
            }
            status.put("HT", if (allMatch) "PRESENT_SUCCEEDED" else "PRESENT_FAILED")
                .put("HTReason", if (allMatch) "ALL_HASHES_MATCH" else "HASH_MISMATCH_FAILURE")
                .put("hashResults", hashResults)
        }
        return JSONObject().put("documentType", documentType).put("verificationStatus", status)
    }

    /** ISO 9796-2 (RSA) signature over the challenge; the trailer names the digest. Other keys are not checked. */
    private fun verifyActiveAuthentication(key: PublicKey, challenge: ByteArray, response: ByteArray): Boolean? {
        // ICAO 9303 also allows ECDSA for active authentication, but an EC key from DG15 is not
        // checked here: it gives null, reported as PRESENT_NOT_CHECKED. Of the ISO/IEC 9796-2 hash
        // identifiers, only the SHA ones below are accepted, so a trailer naming RIPEMD gives
        // false.
        if (key !is RSAPublicKey) return null
        val message = BigInteger(1, response).modPow(key.publicExponent, key.modulus).toByteArray()
        val trailer = message.last().toInt() and 0xFF
        val digest = when (if (trailer == 0xBC) 0x33 else message[message.size - 2].toInt() and 0xFF) {
            0x33 -> SHA1Digest()
            0x38 -> SHA224Digest()
            0x34 -> SHA256Digest()
            0x36 -> SHA384Digest()
            0x35 -> SHA512Digest()
            else -> return false
        }
        val signer = ISO9796d2Signer(RSAEngine(), digest, trailer == 0xBC)
        signer.init(false, RSAKeyParameters(false, key.modulus, key.publicExponent))
        return try {
            signer.updateWithRecoveredMessage(response)
            signer.update(challenge, 0, challenge.size)
            signer.verifySignature(response)
        } catch (e: Exception) {
            false
        }
    }

    private fun nfcLocation(request: JSONObject): Reply {
        val key = request.getString("manufacturer").lowercase(Locale.ROOT) + "|" + request.getString("deviceModel").lowercase(Locale.ROOT)
        val location = nfcLocations[key] ?: return text(404, "Unknown device")
        return text(200, location.toString())
    }

    /** Answers the entries of its document database for the document, DER encoded as a MetadataDB. */
    private fun documentInfo(request: JSONObject, kind: String): Reply {
        val infos = documentTable.getDocumentInfos(request.optString("documentCode"), request.optString("issuingCountry"))
        if (infos.isNullOrEmpty()) return text(404, "Unknown $kind document")
        return Reply(200, "application/octet-stream", MetadataDB(System.currentTimeMillis(), infos).encoded)
    }

    /**
     * Orchestration state of the face check: an expired or unknown session is an ERROR with its
     * reasons, an uncommitted one is still IN_PROGRESS, a committed one gets a verify token derived
     * from the session (one attempt fewer on every call).
     */
    private fun iproovVerifyToken(sessionId: String?): Reply {
        val session = sessionId?.let { sessions[it] }
        if (session == null || session.expiryTime < System.currentTimeMillis()) {
            val reason = if (session == null) "SESSION_UNKNOWN" else "SESSION_EXPIRED"
            return json(200, JSONObject().put("state", "ERROR").put("error", JSONObject()
                .put("code", 410)
                .put("message", "No verify token for session $sessionId")
                .put("errors", JSONArray().put(JSONObject().put("reason", reason).put("message", "Session $sessionId is not open")))))
        }
        if (session.committed == null) return json(200, JSONObject().put("state", "IN_PROGRESS"))
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("iproov:${session.sessionId}"))
        return json(200, JSONObject().put("state", "COMPLETE")
            .put("iproovResponse", JSONObject()
                .put("verifyToken", token)
                .put("attemptsLeft", maxOf(0, 3 - session.tokenRequests.incrementAndGet()))
                .put("riskProfile", "default"))
            .put("pod", "stand-in"))
    }

    private fun analytics(session: IssuedSession, events: JSONArray): Reply {
        for (i in 0 until events.length()) {
            analyticsEvents.add(events.getJSONObject(i).put("sessionId", session.sessionId))
        }
        return Reply(201, "application/json", "{}".toByteArray())
    }
}
