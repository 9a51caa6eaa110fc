package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.spec.KeySpec;
import java.util.List;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * An object to record what kind of access control was used, 
 * whether it checked out, and possibly also what the results were. 
 * The lists that are given or obtained should be considered to be immutable.
 */
public class AccessControlStatus implements Serializable {

    /**
     * The verdict, reason, key and result fields for each protocol are written together by setBAC,
     * setPACE and setEACTA while holding this object's lock.
     */
    private static final long serialVersionUID = 1223379260619466063L;

    /**
     * The credentials used in the "most" secure bona fide access control
     * protocol. May be null.
     */
    private List<AccessCredentialType> credentialTypesUsed;
    
    /**
     * Did access control using Extended Access Control (EAC, Terminal
     * Authentication protocol) pass? 
     */
    private Verdict eacTA;

    /**
     * The reason for Terminal Authentication failure.
     */
    private ReasonCode eacTAReason;

    /**
     * Intermediate results from Terminal Authentication. Specifically, 
     * the actually used challenges.
     * This field may be null.
     */
    private EACTAResult eacTAResult;

    /**
     * Did access control using Basic Access Control (BAC) pass?
     */
    private Verdict bac;

    /**
     * The reason for BAC failure.
     */
    private ReasonCode bacReason;
    
    /**
     * The access key used in BAC, may also be null.
     */
    private AccessKeySpec triedBACKey;

    /**
     * Intermediate results from running BAC.
     * This field may be null.
     */
    private BACResult bacResult;

    /**
     * Did access control using Password Authenticated Connection Establishment 
     * (PACE) pass?
     */
    private Verdict pace;

    /**
     * The reason for PACE failure.
     */
    private ReasonCode paceReason;

    /**
     * The access key used in PACE.
     */
    private AccessKeySpec triedPACEKey;
    
    /**
     * Access information about PACE.
     */
    private PACEInfo paceInfo;
    
    /**
     * Intermediate results from running PACE.
     */
    private PACEResult paceResult;

    
    /**
     * Reason codes for success or failure of a verification step, for example 
     * BAC, PACE or Terminal Authentication.
     */
    public enum ReasonCode {
        /**
         * UNKNOWN is the first constant, so its ordinal is 0; reordering the constants changes
         * ordinals.
         */
        UNKNOWN,
        SUCCEEDED, PRESENCE_DETECTED,
        NOT_SUPPORTED,
        UNEXPECTED_EXCEPTION_FAILURE,
        UNSUPPORTED_KEY_TYPE_FAILURE,
        READ_ERROR_CONFIG_FAILURE,
        USING_ALTERNATIVE_CONTROL,
        INSUFFICIENT_CREDENTIALS
    }

    
    /**
     * A verdict summarizes whether a particular check was present and
     * whether it succeeded.
     */
    public enum Verdict {
        /**
         * Each constant fixes its isPresent and isSucceeded flags. Only PRESENT_SUCCEEDED reports
         * success, and the three PRESENT_ values are the only ones that report presence.
         */
        UNKNOWN(false, false), 
        NOT_PRESENT(false, false), 
        PRESENT_NOT_PERFORMED(true, false), 
        PRESENT_FAILED(true, false), 
        PRESENT_SUCCEEDED(true, true);

        private final boolean isPresent;
        private final boolean isSucceeded;

        Verdict(boolean isPresent, boolean isSucceeded) {
            this.isPresent = isPresent;
            this.isSucceeded = isSucceeded;
        }

        /**
         * Returns {@code true} if verdict was one of PRESENT_NOT_PERFORMED, 
         * PRESENT_FAILED, PRESENT_SUCCEEDED.
         * 
         * @return {@code true} if verdict was one of PRESENT_NOT_PERFORMED, 
         *      PRESENT_FAILED, PRESENT_SUCCEEDED.
         */
        public boolean isPresent() {
            return isPresent;
        }

        /**
         * Returns {@code true} if verdict was PRESENT_SUCCEEDED.
         * 
         * @return {@code true} if verdict was PRESENT_SUCCEEDED.
         */
        public boolean isSucceeded() {
            return isSucceeded;
        }
    }


    /**
     * The type of one of BAC, BAP, CAN credentials.
     */
    public enum AccessCredentialType {
        NONE, UNKNOWN, BAC, BAP, CAN
    }


    /**
     * Creates an instance with all verdicts set to UNKNOWN and no reason codes.
     */
    public AccessControlStatus() {
        // Calls a deprecated method so that BAC, TA and PACE all start as UNKNOWN with null
        // reasons, keys, infos and results.
        setAll(Verdict.UNKNOWN, null);
    }

    /**
     * Creates an instance with the given values.
     * 
     * @param paceVerdict verdict
     * @param paceReason reason
     * @param paceKey key
     * @param paceInfo the PACE info
     * @param paceResult the PACE result
     * @param bacVerdict verdict
     * @param bacReason reason
     * @param bacKey key
     * @param bacResult result
     * @param eacTAVerdict verdict
     * @param eacTAReason reason
     * @param eacTAResult result
     */
    public AccessControlStatus(Verdict paceVerdict, ReasonCode paceReason, AccessKeySpec paceKey, PACEInfo paceInfo, PACEResult paceResult,
            Verdict bacVerdict, ReasonCode bacReason, AccessKeySpec bacKey, BACResult bacResult,
            Verdict eacTAVerdict, ReasonCode eacTAReason, EACTAResult eacTAResult) {
        // Delegates to the full constructor with null credential types.
        this(paceVerdict, paceReason, paceKey, paceInfo, paceResult,
                bacVerdict, bacReason, bacKey, bacResult,
                eacTAVerdict, eacTAReason, eacTAResult, null);
    }

    /**
     * Creates an instance with the given values.
     * 
     * @param paceVerdict verdict
     * @param paceReason reason
     * @param paceKey key
     * @param paceInfo the PACE info
     * @param paceResult the PACE result
     * @param bacVerdict verdict
     * @param bacReason reason
     * @param bacKey key
     * @param bacResult result
     * @param eacTAVerdict verdict
     * @param eacTAReason reason
     * @param eacTAResult result
     * @param credentialTypesUsed list of types
     */
    public AccessControlStatus(Verdict paceVerdict, ReasonCode paceReason, AccessKeySpec paceKey, PACEInfo paceInfo, PACEResult paceResult,
            Verdict bacVerdict, ReasonCode bacReason, AccessKeySpec bacKey, BACResult bacResult,
            Verdict eacTAVerdict, ReasonCode eacTAReason, EACTAResult eacTAResult,
            List<AccessCredentialType> credentialTypesUsed) {
        // Each setter checks that its key is an AccessKeySpec, so a key of any other KeySpec type
        // makes this constructor throw IllegalArgumentException.
        setPACE(paceVerdict, paceReason, paceKey, paceInfo, paceResult);
        setBAC(bacVerdict, bacReason, bacKey, bacResult);
        setEACTA(eacTAVerdict, eacTAReason, eacTAResult);
        // The list is stored by reference, not copied.
        setCredentialTypesUsed(credentialTypesUsed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AccessControlStatus other = (AccessControlStatus) obj;
        // Verdicts and reason codes are enums, so comparing with != is enough, and null equals
        // null.
        if (bac != other.bac) {
            return false;
        }
        if (bacReason != other.bacReason) {
            return false;
        }
        if (eacTAReason != other.eacTAReason) {
            return false;
        }
        if (eacTAResult == null) {
            if (other.eacTAResult != null) {
                return false;
            }
        } else if (!eacTAResult.equals(other.eacTAResult)) {
            return false;
        }
        if (eacTA != other.eacTA) {
            return false;
        }
        if (pace != other.pace) {
            return false;
        }
        if (paceReason != other.paceReason) {
            return false;
        }
        if (triedBACKey == null) {
            if (other.triedBACKey != null) {
                return false;
            }
        } else if (!triedBACKey.equals(other.triedBACKey)) {
            return false;
        }
        if (bacResult == null) {
            if (other.bacResult != null) {
                return false;
            }
        } else if (!bacResult.equals(other.bacResult)) {
            return false;
        }
        if (triedPACEKey == null) {
            if (other.triedPACEKey != null) {
                return false;
            }
        } else if (!triedPACEKey.equals(other.triedPACEKey)) {
            return false;
        }
        if (paceResult == null) {
            if (other.paceResult != null) {
                return false;
            }
        } else if (!paceResult.equals(other.paceResult)) {
            return false;
        }
        // List.equals is order-sensitive, so the same credential types in a different order are
        // not equal.
        if (credentialTypesUsed == null) {
            if (other.credentialTypesUsed != null) {
                return false;
            }
        } else if (!credentialTypesUsed.equals(other.credentialTypesUsed)) {
            return false;
        }
        return true;
    }
    
    /**
     * Gets the Basic Access Control verdict.
     * 
     * @return the BAC verdict. May be {@code null} if unknown.
     */
    public synchronized Verdict getBAC() {
        return bac;
    }

    /**
     * Gets the BAC reason code.
     * 
     * @return the BAC reason code. May be {@code null} if unknown.
     */    
    public synchronized ReasonCode getBACReason() {
        return bacReason;
    }
    
    /**
     * Gets the results from running BAC on the passport.
     * 
     * @return the results from running BAC on the passport.
     */
    public synchronized BACResult getBACResult() {
        return bacResult;
    }
    
    /**
     * Returns the types of credentials used in PACE, BAC or most secure. 
     * May be {@code null}.
     * 
     * @return list of types, possibly {@code null}.
     */
    public List<AccessCredentialType> getCredentialTypesUsed() {
        // Not synchronized, unlike the other getters. Returns the stored list itself.
        return credentialTypesUsed;
    }

    /**
     * Gets the Terminal Authentication verdict. If applicable this verdict
     * summarizes the results of running Terminal Authentication.
     * 
     * @return the Terminal Authentication verdict. May be {@code null} if 
     *         unknown.
     */
    public synchronized Verdict getEACTA() {
        return eacTA;
    }

    /**
     * Gets the Terminal Authentication reason code.
     * 
     * @return the Terminal Authentication reason code. May be {@code null} if 
     *         unknown.
     */
    public synchronized ReasonCode getEACTAReason() {
        return eacTAReason;
    }

    /**
     * Gets the results from running Extended Access Control (Terminal 
     * Authentication) on the passport. 
     * 
     * @return the results from running Extended Access Control (Terminal 
     *         Authentication) on the passport. May be {@code null}.
     */
    public synchronized EACTAResult getEACTAResult() {
        return eacTAResult;
    }

    /**
     * The Password Authenticated Connection Establishment (PACE) verdict. If
     * applicable this verdict summarizes the results of running PACE.
     * 
     * @return The Password Authenticated Connection Establishment (PACE)
     *      verdict. May be {@code null} if unknown.
     */
    public synchronized Verdict getPACE() {
        return pace;
    }
    
    /**
     * Returns the PACE info.
     * 
     * @return the PACE info. May be {@code null} if unknown.
     */
    public synchronized PACEInfo getPACEInfo() {
        return paceInfo;
    }
    
    /**
     * Gets the PACE reason code.
     * 
     * @return The PACE reason code. May be {@code null} if unknown.
     */
    public synchronized ReasonCode getPACEReason() {
        return paceReason;
    }

    /**
     * Gets the results from running Password Authenticated Connection 
     * Establishment on the passport. 
     * 
     * @return the results from running Password Authenticated Connection 
     *         Establishment on the passport. May be {@code null}.
     */
    public synchronized PACEResult getPACEResult() {
        return paceResult;
    }

    /**
     * Returns the access key tried in Basic Access Control.
     * 
     * @return the access key used in trying BAC. May be
     *          {@code null} if unknown.
     */
    public synchronized KeySpec getTriedBACEntry() {
        // The declared return type is KeySpec, but the value is always an AccessKeySpec or null,
        // because setBAC rejects any other type.
        return triedBACKey;
    }

    /**
     * Returns the PACE key tried.
     * 
     * @return the PACE key tried. Possibly null.
     */
    public synchronized KeySpec getTriedPACEKey() {
        return triedPACEKey;
    }

    @Override
    public int hashCode() {
        // Uses a larger multiplier and seed than the usual 31 and 1. Multiplication overflow wraps
        // around silently, which is fine for hashing.
        final int prime = 333667;
        int result = 12345679;
        // The first term is added without the multiplier, so the BAC verdict only shifts the seed.
        result = result + ((bac == null) ? 0 : bac.hashCode());
        result = prime * result + ((bacReason == null) ? 0 : bacReason.hashCode());
        result = prime * result + ((eacTAReason == null) ? 0 : eacTAReason.hashCode());
        result = prime * result + ((eacTAResult == null) ? 0 : eacTAResult.hashCode());
        result = prime * result + ((eacTA == null) ? 0 : eacTA.hashCode());
        result = prime * result + ((pace == null) ? 0 : pace.hashCode());
        result = prime * result + ((paceReason == null) ? 0 : paceReason.hashCode());
        result = prime * result + ((triedBACKey == null) ? 0 : triedBACKey.hashCode());
        result = prime * result + ((bacResult == null) ? 0 : bacResult.hashCode());
        result = prime * result + ((triedPACEKey == null) ? 0 : triedPACEKey.hashCode());
        result = prime * result + ((paceResult == null) ? 0 : paceResult.hashCode());
        result = prime * result + ((credentialTypesUsed == null) ? 0 : credentialTypesUsed.hashCode());
        return result;
    }

    /**
     * Returns {@code true} if Basic Access Control (BAC) was present.
     * 
     * @return {@code true} if Basic Access Control (BAC) was present.
     */
    public boolean isBACPresent() {
        // Dereferences the verdict directly, so this throws NullPointerException if a setter
        // stored a null BAC verdict.
        return bac.isPresent();
    }

    /**
     * Returns {@code true} if Basic Access Control (BAC) was present and 
     * succeeded.
     * 
     * @return {@code true} if Basic Access Control (BAC) was present and 
     *      succeeded.
     */
    public boolean isBACSucceeded() {
        return bac.isSucceeded();
    }
    
    /**
     * Returns {@code true} if Terminal Authentication (TA) was present.
     * 
     * @return {@code true} if Terminal Authentication (TA) was present.
     */
    public boolean isEACTAPresent() {
        // Same as for BAC: a null TA verdict makes this throw NullPointerException.
        return eacTA.isPresent();
    }
    
    /**
     * Returns {@code true} if Terminal Authentication (TA) was present and 
     * succeeded.
     * 
     * @return {@code true} if Terminal Authentication (TA) was present and 
     *      succeeded.
     */
    public boolean isEACTASucceeded() {
        return eacTA.isSucceeded();
    }
    
    /**
     * Returns {@code true} if PACE was present.
     * 
     * @return {@code true} if PACE was present.
     */
    public boolean isPACEPresent() {
        // Same as for BAC: a null PACE verdict makes this throw NullPointerException.
        return pace.isPresent();
    }
    
    /**
     * Returns {@code true} if PACE was present and succeeded.
     * 
     * @return {@code true} if PACE was present and succeeded.
     */
    public boolean isPACESucceeded() {
        return pace.isSucceeded();
    }

    /**
     * Sets the verdict and reason code of BAC, Terminal Authentication and
     * PACE to the provided values, clearing keys, infos and results.
     * 
     * @param verdict verdict
     * @param reasonCode reason code
     * 
     * @see #setBAC(Verdict, ReasonCode, KeySpec, BACResult)
     * @see #setPACE(Verdict, ReasonCode, KeySpec, PACEInfo, PACEResult)
     * @see #setEACTA(Verdict, ReasonCode, EACTAResult)
     */
    @Deprecated
    public synchronized void setAll(Verdict verdict, ReasonCode reasonCode) {
        // Resets BAC first, then TA, then PACE. Only the verdict and reason are shared; every key,
        // info and result is cleared to null.
        setBAC(verdict, reasonCode, null, null);
        setEACTA(verdict, reasonCode, null);
        setPACE(verdict, reasonCode, null, null, null);
    }

    /**
     * Records the Basic Access Control verdict and info.
     * The key and result may be {@code null}.
     * 
     * @param bac BAC verdict
     * @param bacReason reason code
     * @param bacKey access key, must be an {@link AccessKeySpec} or {@code null}
     * @param res BACResult
     * @throws IllegalArgumentException if the key is not an access key spec
     */
    public synchronized void setBAC(Verdict bac, ReasonCode bacReason, KeySpec bacKey, BACResult res) {
        // The check runs before any field is written, so a rejected key leaves the previous BAC
        // state unchanged.
        if (bacKey != null && !(bacKey instanceof AccessKeySpec)) {
            throw new IllegalArgumentException("Was expecting an access key spec (BAC)");
        }
        this.bac = bac;
        this.bacReason = bacReason;
        // This cast cannot fail, because the check above guarantees an AccessKeySpec or null.
        this.triedBACKey = (AccessKeySpec)bacKey;
        this.bacResult = res;
    }
    
    /**
     * Records the types of credentials used.
     * 
     * @param credTypes credential types, may be {@code null}
     */
    public void setCredentialTypesUsed(List<AccessCredentialType> credTypes) {
        // Not synchronized, unlike the other setters. The list is stored without copying.
        this.credentialTypesUsed = credTypes;
    }
    
    /**
     * Records the Terminal Authentication verdict and info.
     * The result may be {@code null}.
     * 
     * @param ta TA verdict
     * @param taReason reason code
     * @param res result
     */
    public synchronized void setEACTA(Verdict ta, ReasonCode taReason, EACTAResult res) {
        this.eacTA = ta;
        this.eacTAReason = taReason;
        this.eacTAResult = res;
    }

    /**
     * Records the Password Authenticated Connection Establishment verdict and info.
     * The key, info and result may be {@code null}.
     *
     * @param pace PACE verdict
     * @param paceReason reason code
     * @param paceKey the access key used for pace, must be an
     *      {@link AccessKeySpec} or {@code null}
     * @param paceInfo the PACE info
     * @param res result
     * @throws IllegalArgumentException if the key is not an access key spec
     */
    public synchronized void setPACE(Verdict pace, ReasonCode paceReason, KeySpec paceKey, PACEInfo paceInfo, PACEResult res) {
        // Validates before writing, so a rejected key leaves the previous PACE state unchanged.
        if (paceKey != null && !(paceKey instanceof AccessKeySpec)) {
            throw new IllegalArgumentException("Was expecting an access key spec (PACE)");
        }
        this.pace = pace;
        this.paceReason = paceReason;
        this.triedPACEKey = (AccessKeySpec)paceKey;
        this.paceInfo = paceInfo;
        this.paceResult = res;
    }

    @Override
    public String toString() {
        // Reasons, keys and results are left out of this text. Credential types are joined with
        // commas.
        return "bac: " + bac + ", pace: " + pace + ", eacTA: " + eacTA + ", credentialTypesUsed: " + toString(credentialTypesUsed) + "]";
    }
    
    private static String toString(List<AccessCredentialType> credentialTypesUsed) {
        // A null list and an empty list both print as an empty string, so the two cannot be told
        // apart in toString.
        if (credentialTypesUsed == null || credentialTypesUsed.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (AccessCredentialType credentialType: credentialTypesUsed) {
            // The first-element flag puts a comma only between items, for example "BAC,CAN" with
            // no trailing comma.
            if (first) {
                first = false;
            } else {
                result.append(',');
            }
            result.append(credentialType.toString());
        }
        return result.toString();
    }
}
