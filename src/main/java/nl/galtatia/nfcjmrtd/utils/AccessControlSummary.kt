/*
 * Captures, as a serializable value, the outcome of one access-control step. The public
 * constructor picks from an AccessControlStatus the verdict and reason code that belong to the
 * given type and stores them with the reader status. The private constructor only assigns fields,
 * so both lookups finish before any field is set.
 */
package nl.galtatia.nfcjmrtd.utils

import java.io.Serializable
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.AccessControlType

class AccessControlSummary : Serializable {
    private val type: AccessControlType
    val verdict: AccessControlStatus.Verdict
    val reasonCode: AccessControlStatus.ReasonCode
    val readerStatus: ReaderStatus

    constructor(
        type: AccessControlType,
        accessControlStatus: AccessControlStatus,
        readerStatus: ReaderStatus
    ) : this(
        type,
        verdictFor(type, accessControlStatus),
        reasonCodeFor(type, accessControlStatus),
        readerStatus
    )

    private constructor(
        type: AccessControlType,
        verdict: AccessControlStatus.Verdict,
        reasonCode: AccessControlStatus.ReasonCode,
        readerStatus: ReaderStatus
    ) {
        this.type = type
        this.verdict = verdict
        this.reasonCode = reasonCode
        this.readerStatus = readerStatus
    }

    companion object {
        /**
         * BAC and BAP both read the BAC reason, PACE reads the PACE reason and TA the EAC-TA
         * reason; any other type, and a null reason from the status, become ReasonCode.UNKNOWN, so
         * the stored reasonCode is never null.
         */
        private fun reasonCodeFor(
            type: AccessControlType,
            accessControlStatus: AccessControlStatus
        ): AccessControlStatus.ReasonCode {
            var result: AccessControlStatus.ReasonCode? = null
            when (type) {
                AccessControlType.BAC, AccessControlType.BAP -> result =
                    accessControlStatus.getBACReason()

                AccessControlType.PACE -> result = accessControlStatus.getPACEReason()
                AccessControlType.TA -> result = accessControlStatus.getEACTAReason()
                AccessControlType.UNKNOWN -> result = AccessControlStatus.ReasonCode.UNKNOWN
                else -> result = AccessControlStatus.ReasonCode.UNKNOWN
            }
            if (result == null) {
                result = AccessControlStatus.ReasonCode.UNKNOWN
            }
            return result
        }

        /**
         * Follows the same type mapping as reasonCodeFor: for example TA yields getEACTA(), while
         * UNKNOWN or any unlisted type yields Verdict.UNKNOWN.
         */
        private fun verdictFor(
            type: AccessControlType,
            accessControlStatus: AccessControlStatus
        ): AccessControlStatus.Verdict {
            val result: AccessControlStatus.Verdict
            when (type) {
                AccessControlType.BAC, AccessControlType.BAP -> result =
                    accessControlStatus.getBAC()

                AccessControlType.PACE -> result = accessControlStatus.getPACE()
                AccessControlType.TA -> result = accessControlStatus.getEACTA()
                AccessControlType.UNKNOWN -> result = AccessControlStatus.Verdict.UNKNOWN
                else -> result = AccessControlStatus.Verdict.UNKNOWN
            }
            return result
        }
    }
}
