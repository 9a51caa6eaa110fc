// Stand-in for the journey server (the idscanenterprisesvc service that EnterpriseService calls),
// which cannot be had: a small HTTPS server on this machine (JDK HttpsServer, self-signed key made
// at run time). It issues tokens, keeps each journey by id with the images and data it was sent,
// decides each next required action from the definition the journey names (a small table of its
// own definitions), judges document images with simple measures and answers journey/get with a
// high-level result worked out from what it holds. A document image that carries its machine-readable
// zone in a 2D barcode (read with ZXing) gives the journey's ExtractedFields. The verification server's calls under
// idscanenterprisesvc/odata/v1/ODataServlet/ are plugged in with mountVerificationServer.
package com.renvovo.idscan.bento.enterprice.server

import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class JourneyServer(private val username: String, private val password: String) {

    /** A journey definition of this server: its id, name and the steps a journey made from it asks for, in order. */
    class Definition(val id: String, val name: String, val steps: List<String>)

    /** A step a journey has gone through, with its outcome (Passed, Refer, Failed or Skipped). */
    class Step(val action: String, val result: String, val time: Instant = Instant.now())

    class Journey(val id: String, val definition: Definition) {
        val started: Instant = Instant.now()
        val steps = mutableListOf<Step>()
        /** Attempts already refused on the current step. */
        var refusedAttempts = 0
        val images = linkedMapOf<String, ByteArray>()
        val additionalData = linkedMapOf<String, String>()
        val data = linkedMapOf<String, String>()
        /** Scan reference and side of each document image taken. */
        val documents = mutableListOf<Pair<String, String>>()

        val nextAction: String? get() = definition.steps.getOrNull(steps.size)
        val isFinished: Boolean get() = nextAction == null

        /** Undefined until finished; then Passed when every step passed, otherwise Refer. */
        val highLevelResult: String
            get() = when {
                !isFinished -> "Undefined"
                steps.all { it.result == PASSED } -> PASSED
                else -> "Refer"
            }
    }

    private val certificate = StandInCertificate()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val gson = Gson()
    private lateinit var server: HttpsServer
    private val executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "journey-server").apply { isDaemon = true } }

    val journeys = ConcurrentHashMap<String, Journey>()

    /** The pin EnterpriseService.Builder.certificates takes for this server's host. */
    val pin: String get() = certificate.pin

    val baseUrl: String get() = "https://$HOST:${server.address.port}/"

    fun start(): JourneyServer {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(certificate.sslContext())
        server.executor = executor
        server.createContext(SERVICE) { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    /** See [StandInCertificate.writeTrustStore]. */
    fun writeTrustStore(file: java.io.File): String = certificate.writeTrustStore(file)

    /** A session token as the back office hands one to an app, so a caller may start with a token instead of a login. */
    fun issueToken(): String = UUID.randomUUID().toString().also { tokens.add(it) }

    /**
     * The place for the verification server: its handler gets every call under
     * idscanenterprisesvc/odata/v1/ODataServlet/. The key it is given is "journeyId:token";
     * [isValidToken], [journeys] and [completeStep] let it check it and record the chip's result.
     */
    fun mountVerificationServer(handler: HttpHandler) {
        server.createContext(VERIFICATION_PATH, handler)
    }

    fun isValidToken(token: String?): Boolean = token != null && token in tokens

    /** Records the outcome of the journey's current step when it is [action]; false otherwise. */
    fun completeStep(journeyId: String, action: String, result: String): Boolean = synchronized(this) {
        val journey = journeys[journeyId] ?: return false
        if (journey.nextAction != action) return false
        journey.steps.add(Step(action, result))
        journey.refusedAttempts = 0
        true
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix(SERVICE).trimEnd('/')
            val method = exchange.requestMethod
            when {
                method == "POST" && path == "token" -> login(exchange)
                method == "GET" && path == "versioninfo/get" -> send(exchange, 200, JsonObject().apply {
                    addProperty("Version", VERSION)
                    addProperty("ApiVersion", API_VERSION)
                })
                path.startsWith(VERIFICATION_PATH.removePrefix(SERVICE)) -> send(exchange, 404, "No verification server mounted")
                !isValidToken(exchange.requestHeaders.getFirst("Authorization")) -> send(exchange, 401, "Unauthorized")
                method == "GET" && path == "journeydefinition/getall" -> definitions(exchange)
                method == "GET" && path == "journey/get" -> getJourney(exchange)
                method == "POST" && path == "journey/upload" -> upload(exchange)
                method == "POST" && path == "journey/liveness" -> liveness(exchange)
                method == "POST" && path == "liveness/performLiveness" -> passiveLiveness(exchange)
                method == "POST" && path == "datachecks/upload" -> dataChecks(exchange)
                method == "POST" && path == "nfc/skip" -> skipNfc(exchange)
                else -> send(exchange, 404, "Not found")
            }
        } catch (e: BadRequest) {
            send(exchange, 400, e.message ?: "Bad request")
        } catch (e: RuntimeException) {
            send(exchange, 500, e.toString())
        }
    }

    private fun login(exchange: HttpExchange) {
        val form = parseQuery(String(exchange.requestBody.readBytes()))
        when {
            form["grant_type"] != "password" -> send(exchange, 400, JsonObject().apply { addProperty("error", "unsupported_grant_type") })
            form["area"] != "scanning" || form["username"] != username || form["password"] != password ->
                send(exchange, 400, JsonObject().apply { addProperty("error", "invalid_grant") })
            else -> send(exchange, 200, JsonObject().apply {
                addProperty("access_token", issueToken())
                addProperty("token_type", "bearer")
            })
        }
    }

    private fun definitions(exchange: HttpExchange) {
        val channel = parseQuery(exchange.requestURI.rawQuery)["channelType"]
        val list = JsonArray()
        if (channel == "mobile") DEFINITIONS.values.forEach { definition ->
            list.add(JsonObject().apply {
                addProperty("JourneyDefinitionId", definition.id)
                addProperty("Name", definition.name)
            })
        }
        send(exchange, 200, list)
    }

    private fun getJourney(exchange: HttpExchange) {
        val journey = journeys[parseQuery(exchange.requestURI.rawQuery)["journeyid"]]
            ?: return send(exchange, 404, "SpecifiedEntryNotFound")
        val answer = synchronized(this) {
            JsonObject().apply {
                addProperty("InitiatedDateTime", journey.started.toString())
                addProperty("JourneyId", journey.id)
                addProperty("HighLevelResult", journey.highLevelResult)
                add("HighLevelResultDetails", JsonArray().apply { journey.steps.forEach { add("${it.action}:${it.result}") } })
                add("AdditionalData", JsonArray().apply {
                    journey.additionalData.forEach { (name, value) ->
                        add(JsonObject().apply { addProperty("Name", name); addProperty("Value", value) })
                    }
                })
                journey.documents.firstOrNull()?.let { addProperty("ReferenceNumber", it.first) }
                add("JourneySteps", JsonArray().apply {
                    journey.steps.forEach {
                        add(JsonObject().apply {
                            addProperty("Action", it.action)
                            addProperty("Result", it.result)
                            addProperty("DateTime", it.time.toString())
                        })
                    }
                })
                add("ProcessedDocuments", JsonArray().apply {
                    journey.documents.forEach { (reference, side) ->
                        add(JsonObject().apply { addProperty("ScanReference", reference); addProperty("Side", side) })
                    }
                })
            }
        }
        send(exchange, 200, answer)
    }

    private fun upload(exchange: HttpExchange) {
        val body = readJson(exchange)
        val journeyId = body.string("PersonEntryId") ?: throw BadRequest("PersonEntryId is missing")
        val additional = linkedMapOf<String, String>()
        body.getAsJsonArray("AdditionalData")?.forEach { entry ->
            val o = entry.asJsonObject
            o.string("Name")?.let { additional[it] = o.string("Value") ?: "" }
        }
        val answer = synchronized(this) {
            val journey = journeys[journeyId] ?: run {
                val definitionId = additional["JourneyDefinitionId"] ?: throw BadRequest("JourneyDefinitionId is missing")
                val definition = DEFINITIONS[definitionId] ?: throw BadRequest("Unknown journey definition $definitionId")
                Journey(journeyId, definition).also { journeys[journeyId] = it }
            }
            journey.additionalData.putAll(additional)
            val action = journey.nextAction ?: return@synchronized state(journey, "CaseUpdateFailed", error = "Journey is finished")
            val imageName = when (action) {
                "FRONTSIDE", "BACKSIDE", "ADDRESSDOCUMENT" -> "WhiteImage"
                "SELFIE" -> "SelfiePhoto"
                else -> return@synchronized state(journey, "Failed", error = "Journey expects $action")
            }
            val image = body.getAsJsonArray("InputImages")?.map { it.asJsonObject }
                ?.firstOrNull { it.string("Name") == imageName }?.string("Data")
                ?: return@synchronized state(journey, "Failed", error = "No $imageName image")
            val bytes = Base64.getMimeDecoder().decode(image)
            val checks = qualityChecks(bytes, action != "SELFIE")
                ?: return@synchronized state(journey, "Failed", error = "Image is not readable")
            val failed = checks.any { it.value == FAILED }
            val entryData = linkedMapOf<String, String>()
            checks.forEach { (name, status) -> entryData["QualityChecks.$name"] = status }
            if (failed && journey.refusedAttempts < 2) {
                journey.refusedAttempts++
                entryData["TripleScanReason"] = "Refer"
                return@synchronized state(journey, "Refer", entryData,
                    retry = if (journey.refusedAttempts == 1) "SECONDSCAN" else "THIRDSCAN", returnImages = body)
            }
            val reference = UUID.randomUUID().toString()
            journey.images["$action:$imageName"] = bytes
            if (action != "SELFIE") extractedFields(bytes)?.let { journey.data.putAll(it) }
            journey.documents.add(reference to action)
            journey.steps.add(Step(action, if (failed) "Refer" else PASSED))
            journey.refusedAttempts = 0
            entryData["ScanReference"] = reference
            state(journey, if (failed) "Refer" else "Pass", entryData, returnImages = body)
        }
        send(exchange, 200, answer)
    }

    private fun liveness(exchange: HttpExchange) {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields: Map<String, String> = if (type.startsWith("multipart/form-data")) {
            Multipart.parse(type, exchange.requestBody.readBytes()).filter { it.filename == null }
                .associate { it.name to String(it.body).trim('"') }
        } else {
            readJson(exchange).entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        }
        val journeyId = fields["JourneyId"] ?: throw BadRequest("JourneyId is missing")
        val finalResult = fields["FinalResult"]?.toIntOrNull() ?: throw BadRequest("FinalResult is missing")
        val answer = synchronized(this) {
            val journey = journeys[journeyId] ?: return send(exchange, 404, "SpecifiedEntryNotFound")
            if (journey.nextAction != "LIVENESS") return@synchronized state(journey, "Failed", error = "Journey expects ${journey.nextAction ?: NONE}")
            journey.data["LivenessFinalResult"] = finalResult.toString()
            fields["FailureReasonResult"]?.let { journey.data["LivenessFailureReason"] = it }
            // Result value 1 is a passed liveness session.
            journey.steps.add(Step("LIVENESS", if (finalResult == 1) PASSED else "Failed"))
            state(journey, if (finalResult == 1) "Pass" else "Failed")
        }
        send(exchange, 200, answer)
    }

    private fun passiveLiveness(exchange: HttpExchange) {
        val body = readJson(exchange)
        val journeyId = body.string("journeyId") ?: throw BadRequest("journeyId is missing")
        val answer = synchronized(this) {
            val journey = journeys[journeyId] ?: return send(exchange, 404, "SpecifiedEntryNotFound")
            if (journey.nextAction != "PASSIVE_LIVENESS") return@synchronized state(journey, "Failed", error = "Journey expects ${journey.nextAction ?: NONE}")
            val bytes = Base64.getMimeDecoder().decode(body.string("image") ?: "")
            val picture = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            val error = when {
                picture == null -> "UNKNOWN"
                minOf(picture.width, picture.height) < MIN_FACE_IMAGE_SIDE -> "FACE_TOO_SMALL"
                else -> null
            }
            if (error != null) return@synchronized state(journey, "Failed", error = error).apply { addProperty("Error", error) }
            journey.images["PASSIVE_LIVENESS:SelfiePhoto"] = bytes
            journey.steps.add(Step("PASSIVE_LIVENESS", PASSED))
            state(journey, "Pass")
        }
        send(exchange, 200, answer)
    }

    private fun dataChecks(exchange: HttpExchange) {
        val body = readJson(exchange)
        val journeyId = body.string("JourneyId") ?: throw BadRequest("JourneyId is missing")
        val answer = synchronized(this) {
            val journey = journeys[journeyId] ?: return send(exchange, 404, "SpecifiedEntryNotFound")
            if (journey.nextAction != "DATACHECKS") return@synchronized state(journey, "Failed", error = "Journey expects ${journey.nextAction ?: NONE}")
            val address = listOf("HouseNumber", "Street", "PostCode", "Town").associateWith { body.string(it) ?: "" }
            journey.data.putAll(address)
            // An address is checked only when street, post code and town are all given.
            val complete = listOf("Street", "PostCode", "Town").all { address[it]!!.isNotBlank() }
            journey.steps.add(Step("DATACHECKS", if (complete) PASSED else "Refer"))
            state(journey, if (complete) "Pass" else "Refer")
        }
        send(exchange, 200, answer)
    }

    private fun skipNfc(exchange: HttpExchange) {
        val body = readJson(exchange)
        val journeyId = body.string("journeyId") ?: throw BadRequest("journeyId is missing")
        synchronized(this) {
            val journey = journeys[journeyId] ?: return send(exchange, 404, "SpecifiedEntryNotFound")
            if (journey.nextAction != "NFC") return send(exchange, 409, "Journey expects ${journey.nextAction ?: NONE}")
            journey.data["NfcSkipReason"] = body.string("reason") ?: ""
            journey.steps.add(Step("NFC", "Skipped"))
            journey.refusedAttempts = 0
        }
        send(exchange, 200, "")
    }

    /** The journey's state as the upload calls answer it. */
    private fun state(
        journey: Journey,
        currentResult: String,
        entryData: MutableMap<String, String> = linkedMapOf(),
        retry: String? = null,
        error: String? = null,
        returnImages: JsonObject? = null
    ): JsonObject {
        val next = journey.nextAction?.let { if (retry != null) "$it:$retry" else it } ?: NONE
        entryData["NextRequiredAction"] = next
        journey.data.filterKeys { it.startsWith(EXTRACTED) }.forEach { (k, v) -> entryData.putIfAbsent(k, v) }
        return JsonObject().apply {
            addProperty("CurrentResult", currentResult)
            add("EntryData", gson.toJsonTree(entryData))
            addProperty("EntryDateTime", Instant.now().toString())
            addProperty("HasError", error != null)
            addProperty("IsFinished", journey.isFinished)
            addProperty("RequiredAction", next)
            add("ResultDetails", JsonArray().apply {
                entryData.filterKeys { it.startsWith("QualityChecks.") }.forEach { (k, v) -> add("${k.removePrefix("QualityChecks.")}:$v") }
                error?.let { add("Error:$it") }
            })
            addProperty("PersonEntryId", journey.id)
            addProperty("HighLevelResult", journey.highLevelResult)
            // ReturnImages 0 asks for the images back.
            if (returnImages?.get("ReturnImages")?.asInt == 0) add("EntryImages", returnImages.getAsJsonArray("InputImages")
                ?.map { it.asJsonObject }?.fold(JsonArray()) { list, image ->
                    list.apply { add(JsonObject().apply { addProperty("Name", image.string("Name")); addProperty("Data", image.string("Data")) }) }
                })
        }
    }

    /**
     * Judges a JPEG image: null when it cannot be read. Low resolution when its short side is
     * under [MIN_DOCUMENT_SIDE] px; glare when over 5 % of its pixels are near white; blur when the
     * mean brightness step between neighbouring pixels is under 2. Selfies only get the resolution check.
     */
    private fun qualityChecks(bytes: ByteArray, document: Boolean): Map<String, String>? {
        val picture = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val w = picture.width
        val h = picture.height
        val checks = linkedMapOf<String, String>()
        checks["LowResolutionCheck"] = if (minOf(w, h) < (if (document) MIN_DOCUMENT_SIDE else MIN_FACE_IMAGE_SIDE)) FAILED else PASSED
        if (!document) return checks
        var bright = 0L
        var steps = 0.0
        var previous = 0
        for (y in 0 until h) for (x in 0 until w) {
            val rgb = picture.getRGB(x, y)
            val luma = (299 * (rgb shr 16 and 255) + 587 * (rgb shr 8 and 255) + 114 * (rgb and 255)) / 1000
            if (luma >= 250) bright++
            if (x > 0) steps += Math.abs(luma - previous)
            previous = luma
        }
        checks["GlareCheck"] = if (bright * 20 > w.toLong() * h) FAILED else PASSED
        checks["BlurCheck"] = if (steps / ((w - 1).coerceAtLeast(1).toLong() * h) < 2.0) FAILED else PASSED
        checks["FullDocumentInViewCheck"] = SKIPPED
        return checks
    }

    /**
     * The document's fields from a machine-readable zone (ICAO 9303: TD3, two lines of 44, or TD1,
     * three lines of 30) held by a 2D barcode on the image; null when there is none or its check
     * digits do not match. Dates are answered as yyyy-mm-dd.
     */
    private fun extractedFields(bytes: ByteArray): Map<String, String>? {
        val picture = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        val text = runCatching {
            MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
        }.getOrNull() ?: return null
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val (number, birth, expiry) = when {
            lines.size == 2 && lines.all { it.length == 44 } ->
                Triple(lines[1].substring(0, 10), lines[1].substring(13, 20), lines[1].substring(21, 28))
            lines.size == 3 && lines.all { it.length == 30 } ->
                Triple(lines[0].substring(5, 15), lines[1].substring(0, 7), lines[1].substring(8, 15))
            else -> return null
        }
        if (listOf(number, birth, expiry).any { checkDigit(it.dropLast(1)) != it.last() }) return null
        val year = Instant.now().toString().substring(2, 4).toInt()
        fun date(yymmdd: String, past: Boolean): String {
            val yy = yymmdd.substring(0, 2).toInt()
            val century = if (past && yy > year) 19 else 20
            return "$century${yymmdd.substring(0, 2)}-${yymmdd.substring(2, 4)}-${yymmdd.substring(4, 6)}"
        }
        return mapOf(
            "${EXTRACTED}DocumentNumber" to number.dropLast(1).trimEnd('<'),
            "${EXTRACTED}BirthDate" to date(birth, past = true),
            "${EXTRACTED}ExpiryDate" to date(expiry, past = false),
            "${EXTRACTED}DocumentType" to if (lines[0].startsWith("P")) "Passport" else "National Identification Card"
        )
    }

    /** ICAO 9303 check digit: weights 7, 3, 1 over digits, letters (A = 10) and fillers (0). */
    private fun checkDigit(field: String): Char = ('0' + field.withIndex().sumOf { (i, c) ->
        val value = when (c) {
            in '0'..'9' -> c - '0'
            in 'A'..'Z' -> c - 'A' + 10
            else -> 0
        }
        value * intArrayOf(7, 3, 1)[i % 3]
    } % 10)

    private fun readJson(exchange: HttpExchange): JsonObject = runCatching {
        JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject
    }.getOrElse { throw BadRequest("Body is not a JSON object") }

    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = (if (body is JsonElement) gson.toJson(body) else body.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is JsonElement) "application/json" else "text/plain")
        // An answer given before the request body is read (401, 404, 400) reads it first: closing with a
        // large body unread resets the connection, and the client would see no answer.
        exchange.requestBody.readBytes()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun parseQuery(query: String?): Map<String, String> = (query ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private class BadRequest(message: String) : RuntimeException(message)

    companion object {
        const val SERVICE = "/idscanenterprisesvc/"
        const val VERIFICATION_PATH = "/idscanenterprisesvc/odata/v1/ODataServlet/"
        const val HOST = "localhost"
        const val VERSION = "journey-server-stand-in 1.0"
        const val API_VERSION = "1.2"
        private const val PASSED = "Passed"
        private const val FAILED = "Failed"
        private const val SKIPPED = "Skipped"
        private const val NONE = "NONE"
        private const val EXTRACTED = "ExtractedFields."
        private const val MIN_DOCUMENT_SIDE = 320
        private const val MIN_FACE_IMAGE_SIDE = 200

        /** The journey definitions this server offers. */
        val DEFINITIONS: Map<String, Definition> = listOf(
            Definition("DOCUMENT", "Identity document, both sides", listOf("FRONTSIDE", "BACKSIDE")),
            Definition("DOCUMENT_SELFIE", "Identity document and selfie", listOf("FRONTSIDE", "BACKSIDE", "SELFIE")),
            Definition("DOCUMENT_LIVENESS", "Identity document and liveness", listOf("FRONTSIDE", "BACKSIDE", "LIVENESS")),
            Definition("PASSPORT_PASSIVE_LIVENESS", "Passport and passive liveness", listOf("FRONTSIDE", "PASSIVE_LIVENESS")),
            Definition("PASSPORT_NFC", "Passport with its chip", listOf("FRONTSIDE", "NFC")),
            Definition("ADDRESS", "Identity document, proof of address and data checks", listOf("FRONTSIDE", "ADDRESSDOCUMENT", "DATACHECKS"))
        ).associateBy { it.id }
    }
}
