package nl.galtatia.iddoc.connector.data

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge

/**
 * Interface of class, which provides Chip Authentication challenge asynchronously
 */
interface ChipAuthenticationChallengeProvider {
    /**
     * Returns challenge, which will be asynchronously obtained from [requestCAChallenge]
     * @return challenge, which was obtained from [requestCAChallenge]
     */
    fun getCAChallenge(dg14Contents: ByteArray): ChipAuthenticationChallenge?

    /**
     * Obtains Chip Authentication challenge asynchronously
     * @param dg14Contents contents of dg14 file
     */
    fun requestCAChallenge(dg14Contents: ByteArray)
}
