/*
 * Turns the "value" array of a JSON object into a list of active-auth challenges, each parsed by
 * ActiveAuthChallengeImpl.parse with the same server time offset. Any JSONException, such as a
 * missing array or an element that is not an object, is logged and makes the whole result null,
 * never a partial list.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class ActiveAuthChallenges private constructor(val challenges: List<ActiveAuthChallengeImpl>) {

    companion object {

        @JvmStatic
        fun parse(json: JSONObject, serverTimeOffset: Long): ActiveAuthChallenges? {
            try {
                val challenges = mutableListOf<ActiveAuthChallengeImpl>()
                val jsonChallenges = json.getJSONArray("value")

                for (i in 0 until jsonChallenges.length()) {
                    val serializedChallenge = jsonChallenges.getJSONObject(i)
                    // Every challenge gets the same offset, so all of them judge expiry against
                    // the same shifted clock.
                    val challenge = ActiveAuthChallengeImpl.parse(
                            serializedChallenge, serverTimeOffset)
                    challenges.add(challenge)
                }

                return ActiveAuthChallenges(challenges)
            } catch(jsonException: JSONException) {
                Log.e("ActAuthChallenges", "Unable to deserialize AA challenges",
                        jsonException)
                return null

            }
        }

    }

}
