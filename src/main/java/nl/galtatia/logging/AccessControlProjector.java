/*
 * Copies BAC and PACE outcomes from an MRTD access control status into the logging data type of
 * the same simple name. convertStatus writes verdicts and reasons as names through the shared
 * ProjectionSupport. It adds PACE algorithm details only when PACE was present, and finishes with
 * the credential types used. The target object is filled in place and also returned, so callers
 * pass in the instance to populate; one shared projector is reached through create().
 */
package nl.galtatia.logging;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import nl.galtatia.mrtd.model.AccessControlStatus;

import org.jmrtd.lds.PACEInfo;

/**
 * A PACE and BAC data projector.
 */
public class AccessControlProjector {

    private static class InstanceHolder {

        static final AccessControlProjector instance = new AccessControlProjector(ProjectionSupport.create());
    }

    private final ProjectionSupport projectionSupport;

    /**
     * Package-private so code in this package can build a projector around another
     * ProjectionSupport; create() hands out the one built with ProjectionSupport.create().
     */
    AccessControlProjector(ProjectionSupport theProjectionSupport) {

        this.projectionSupport = theProjectionSupport;
    }

    /**
     * Get the shared instance.
     *
     * @return The shared instance.
     */
    public static AccessControlProjector create() {

        return InstanceHolder.instance;
    }

    /**
     * Returns empty and leaves the target untouched when either argument is null; otherwise
     * returns the same target object it was given.
     */
    Optional<nl.galtatia.logging.data.AccessControlStatus> convertStatus(AccessControlStatus status, nl.galtatia.logging.data.AccessControlStatus dataAccessControlStatus) {

        if (status == null) {

            return Optional.empty();
        }

        if (dataAccessControlStatus == null) {

            return Optional.empty();
        }

        dataAccessControlStatus.setBACVerdict(this.projectionSupport.toName(status.getBAC()));
        dataAccessControlStatus.setBACReason(this.projectionSupport.toName(status.getBACReason()));

        final AccessControlStatus.Verdict paceVerdict = status.getPACE();

        dataAccessControlStatus.setPACEVerdict(projectionSupport.toName(paceVerdict));
        dataAccessControlStatus.setPACEReason(projectionSupport.toName(status.getPACEReason()));

        // PACE details are copied only for the two PRESENT verdicts; for any other verdict the
        // algorithm OID and domain parameter fields are not set here.
        if ((paceVerdict == AccessControlStatus.Verdict.PRESENT_FAILED) || (paceVerdict == AccessControlStatus.Verdict.PRESENT_SUCCEEDED)) {

            this.populatePaceInfo(status.getPACEInfo(),
                                  dataAccessControlStatus);
        }

        dataAccessControlStatus.setCredentialTypesUsed(this.toCredentialTypeNames(status));

        return Optional.of(dataAccessControlStatus);
    }

    private void populatePaceInfo(PACEInfo paceInfo,
                                  nl.galtatia.logging.data.AccessControlStatus dataAccessControlStatus) {

        if (paceInfo == null) {

            return;
        }

        dataAccessControlStatus.setUsedPACEAlgorithmOID(paceInfo.getObjectIdentifier());

        final BigInteger parameterId = paceInfo.getParameterId();

        if (parameterId == null) {

            return;
        }

        // Ids needing more than 32 bits are not stored; an id of 12 has bitLength 4 and is stored
        // as the int 12.
        if (parameterId.bitLength( ) > Integer.SIZE) {

            return;
        }

        dataAccessControlStatus.setUsedPACEDomainParametersID(paceInfo.getParameterId().intValue());
    }

    /**
     * Never returns null: a missing or empty list gives a zero-length array, and null entries are
     * skipped, so the array can be shorter than the list.
     */
    private String[] toCredentialTypeNames(AccessControlStatus status) {

        final List<AccessControlStatus.AccessCredentialType> list = status.getCredentialTypesUsed();

        if (list == null) {

            return new String[0];
        }

        if (list.isEmpty()) {

            return new String[0];
        }

        final List<String> result = new ArrayList<>(list.size());

        for (AccessControlStatus.AccessCredentialType type : list) {

            if (type == null) {

                continue;
            }

            result.add(projectionSupport.toName(type));
        }

        return result.toArray(new String[result.size()]);
    }

}
