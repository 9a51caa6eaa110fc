/*
 * Holds one active-authentication challenge read from JSON: session id, Base64-decoded challenge
 * bytes, expiry time, server time offset and JWT token. The companion parse builds instances, and
 * isExpired checks the local clock, shifted by the offset, against the expiry time minus a margin.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Base64
import java.io.Serializable
import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge
import org.json.JSONObject

class ActiveAuthChallengeImpl private constructor(private val sessionId: String, private val challenge: ByteArray, private val expiryTime: Long, private val serverTimeOffset: Long, val jwtToken: String?) : ActiveAuthenticationChallenge, Serializable {

    // The challenge counts as expired two minutes before its actual expiry time
    private fun expiryWithMargin(): Long {
        return expiryTime - 120000L
    }

    val isExpired: Boolean
        get() {
            val timeWithOffset = System.currentTimeMillis() - serverTimeOffset
            // Example: expiryTime 1,000,000 gives 880,000 with the margin; with offset 5,000 and a
            // clock of 885,000, 880,000 >= 880,000, so the challenge is expired.
            return timeWithOffset >= expiryWithMargin()
        }

    override fun getChallenge(): ByteArray {
        return challenge
    }

    override fun getSessionId(): String {
        return sessionId
    }

    companion object {

        @JvmStatic
        fun parse(challenge: JSONObject, serverTimeOffset: Long): ActiveAuthChallengeImpl {
            val challengeBytes = Base64.decode(challenge.optString("challenge"), Base64.DEFAULT)
            // A missing expiryTime gives 0, so the challenge reads as expired at once.
            val timeInChallenge = challenge.optLong("expiryTime", 0L)
            val sessionId = challenge.optString("sessionId")
            // optString returns an empty string for a missing key, so jwtToken from parse is never
            // null.
            val jwtToken = challenge.optString("jwtToken")
            return ActiveAuthChallengeImpl(sessionId, challengeBytes, timeInChallenge, serverTimeOffset, jwtToken)
        }

    }

}
