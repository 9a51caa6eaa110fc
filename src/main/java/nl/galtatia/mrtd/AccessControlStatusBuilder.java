/*
 * Collects the outcomes of the BAC, PACE and EAC-TA access checks, plus the credential type used,
 * on a private AccessControlStatus through chainable with-methods. Getters and is-methods read
 * that status while it is being built. Both the copying constructor and build go through
 * copyStatus, so later builder calls never change a status the builder was given or has already
 * returned. The credential type comes from classifying the access key spec passed to
 * withAccessKey.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlStatus.AccessCredentialType;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

public class AccessControlStatusBuilder {

    /**
     * Used only by credentialTypesOf, to warn when a key cannot be classified.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * Owned by this builder and changed in place by every with-method; it is never handed out
     * directly.
     */
    private final AccessControlStatus status;

    public AccessControlStatusBuilder() {
        this.status = new AccessControlStatus();
    }

    public AccessControlStatusBuilder(AccessControlStatus status) {
        this.status = copyStatus(status);
    }

    /**
     * Moves each BAC, PACE and EAC-TA verdict, reason, key and result into a new
     * AccessControlStatus through its setters. Field values are passed by reference, so the result
     * objects themselves are shared and not cloned.
     */
    private static AccessControlStatus copyStatus(AccessControlStatus status) {
        AccessControlStatus newStatus = new AccessControlStatus();
        AccessControlStatus.Verdict verdict = status.getBAC();
        AccessKeySpec bacKeySpec = (AccessKeySpec) status.getTriedBACEntry();
        AccessControlStatus.ReasonCode bacReason = status.getBACReason();
        BACResult bacResult = status.getBACResult();
        newStatus.setBAC(verdict, bacReason, bacKeySpec, bacResult);
        AccessControlStatus.Verdict paceVerdict = status.getPACE();
        AccessKeySpec paceKeySpec = (AccessKeySpec) status.getTriedPACEKey();
        AccessControlStatus.ReasonCode paceReason = status.getPACEReason();
        PACEInfo paceInfo = status.getPACEInfo();
        PACEResult paceResult = status.getPACEResult();
        newStatus.setPACE(paceVerdict, paceReason, paceKeySpec, paceInfo, paceResult);
        AccessControlStatus.Verdict eactaVerdict = status.getEACTA();
        AccessControlStatus.ReasonCode eactaReason = status.getEACTAReason();
        EACTAResult eactaResult = status.getEACTAResult();
        newStatus.setEACTA(eactaVerdict, eactaReason, eactaResult);
        List<AccessControlStatus.AccessCredentialType> credentials = status.getCredentialTypesUsed();
        // Null stays null. Otherwise the new status gets an unmodifiable view over the same list,
        // so changes made through the original list still show through it.
        newStatus.setCredentialTypesUsed(credentials == null ? null : Collections.unmodifiableList(credentials));
        return newStatus;
    }

    /**
     * Each call returns a separate instance, so a built status is not affected by later with-calls
     * on this builder.
     */
    public AccessControlStatus build() {
        return copyStatus(status);
    }

    public AccessControlStatus.Verdict getBAC() {
        return status.getBAC();
    }

    public BACResult getBACResult() {
        return status.getBACResult();
    }

    public AccessControlStatus.Verdict getEACTA() {
        return status.getEACTA();
    }

    public EACTAResult getEACTAResult() {
        return status.getEACTAResult();
    }

    public AccessControlStatus.Verdict getPACE() {
        return status.getPACE();
    }

    public PACEResult getPACEResult() {
        return status.getPACEResult();
    }

    public boolean isBACPresent() {
        return status.isBACPresent();
    }

    public boolean isBACSucceeded() {
        return status.isBACSucceeded();
    }

    public boolean isEACTAPresent() {
        return status.isEACTAPresent();
    }

    public boolean isEACTASucceeded() {
        return status.isEACTASucceeded();
    }

    public boolean isPACEPresent() {
        return status.isPACEPresent();
    }

    public boolean isPACESucceeded() {
        return status.isPACESucceeded();
    }

    /**
     * Replaces any earlier credential list with a single entry derived from the key. A null key
     * records NONE.
     */
    public AccessControlStatusBuilder withAccessKey(AccessKeySpec accessKey) {
        status.setCredentialTypesUsed(credentialTypesOf(accessKey));
        return this;
    }

    public AccessControlStatusBuilder withBAC(AccessControlStatus.Verdict verdict,
        AccessControlStatus.ReasonCode reason, AccessKeySpec bacKeySpec, BACResult bacResult) {
        status.setBAC(verdict, reason, bacKeySpec, bacResult);
        return this;
    }

    public AccessControlStatusBuilder withEACTA(AccessControlStatus.Verdict verdict,
        AccessControlStatus.ReasonCode reason, EACTAResult eactaResult) {
        status.setEACTA(verdict, reason, eactaResult);
        return this;
    }

    public AccessControlStatusBuilder withPACE(AccessControlStatus.Verdict verdict,
        AccessControlStatus.ReasonCode reason, AccessKeySpec paceKeySpec, PACEInfo paceInfo,
        PACEResult paceResult) {
        status.setPACE(verdict, reason, paceKeySpec, paceInfo, paceResult);
        return this;
    }

    /**
     * Returns a one-element list. The algorithm name is checked before the key class, and BAP is
     * tested before BAC. Example: a PACEKeySpec with key reference 2 gives CAN, and reference 1
     * gives BAC. A reference of 3 leaves the switch, logs a warning and gives UNKNOWN.
     */
    private static List<AccessCredentialType> credentialTypesOf(AccessKeySpec key) {
        if (key == null) {
            return Collections.singletonList(AccessCredentialType.NONE);
        }
        // A BAPKeySpec matches here even when its algorithm string is not "BAP".
        if("BAP".equals(key.getAlgorithm()) || key instanceof BAPKeySpec) {
            return Collections.singletonList(AccessCredentialType.BAP);
        } else if("BAC".equals(key.getAlgorithm()) || key instanceof BACKeySpec) {
            return Collections.singletonList(AccessCredentialType.BAC);
        } else if (key instanceof PACEKeySpec) {
            /* PACE key reference: 1 is MRZ based, 2 is CAN based. */
            switch (((PACEKeySpec) key).getKeyReference()) {
                case 1:
                    return Collections.singletonList(AccessCredentialType.BAC);
                case 2:
                    return Collections.singletonList(AccessCredentialType.CAN);
            }
        }
        // Reached for any non-null key that no branch above classified, including PACE keys with
        // an unlisted reference.
        logger.warning("Not able to determine credential type for " + key.getAlgorithm());
        return Collections.singletonList(AccessCredentialType.UNKNOWN);
    }

}
