/*
 * Collects the verdicts, reason codes and results of the AA, EAC-CA, HT, DS, CS and NMA checks in
 * one private VerificationStatus. Chained with* calls set that status and the getters read it
 * back. The working object never leaves the builder: the copying constructor and build both go
 * through copyOf, so the caller's status and every built status are separate objects from it.
 */
package nl.galtatia.mrtd;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.jmrtd.AccessKeySpec;

public class VerificationStatusBuilder {

    /**
     * Makes a new VerificationStatus and fills it by reading each of the six check groups from the
     * source and passing those values to the matching setter. The copy is a separate top-level
     * object, so setting a group on one does not change the other. A null status throws
     * NullPointerException at its first getter.
     */
    private static VerificationStatus copyOf(VerificationStatus status) {
        VerificationStatus copy = new VerificationStatus();
        copy.setAA(status.getAA(), status.getAAReason(), status.getAAResult());
        copy.setEACCA(status.getEACCA(), status.getEACCAReason(), status.getEACCAResult());
        copy.setHT(status.getHT(), status.getHTReason(), status.getHashResults());
        copy.setDS(status.getDS(), status.getDSReason());
        copy.setCS(status.getCS(), status.getCSReason(), status.getCertificateChain());
        copy.setNMA(status.getNMA(), status.getNMAReason(), status.getNMAFormalKey(), status.getNMAActualKey());
        return copy;
    }

    /**
     * Working status that every with* method sets and every getter reads; it is final, so a
     * builder keeps the same object for its whole life.
     */
    private final VerificationStatus status;

    /**
     * Starts from a fresh VerificationStatus with whatever defaults its own constructor gives.
     */
    public VerificationStatusBuilder() {
        status = new VerificationStatus();
    }

    /**
     * Returns a copy, so the builder can keep changing and build again without altering a status
     * it already returned.
     */
    public VerificationStatus build() {
        return copyOf(status);
    }

    /**
     * Each getter below reads the working status, so it reflects every with* call made so far.
     */
    public Verdict getAA() {
        return status.getAA();
    }

    public ReasonCode getAAReason() {
        return status.getAAReason();
    }

    public ActiveAuthenticationResult getAAResult() {
        return status.getAAResult();
    }

    public Verdict getCS() {
        return status.getCS();
    }

    public ReasonCode getCSReason() {
        return status.getCSReason();
    }

    public Verdict getDS() {
        return status.getDS();
    }

    public ReasonCode getDSReason() {
        return status.getDSReason();
    }

    public Verdict getEACCA() {
        return status.getEACCA();
    }

    public ReasonCode getEACCAReason() {
        return status.getEACCAReason();
    }

    public CAResult getEACCAResult() {
        return status.getEACCAResult();
    }

    public Verdict getHT() {
        return status.getHT();
    }

    public ReasonCode getHTReason() {
        return status.getHTReason();
    }

    public Map<Integer,HashMatchResult> getHashResults() {
        return status.getHashResults();
    }

    public Verdict getNMA() {
        return status.getNMA();
    }

    public ReasonCode getNMAReason() {
        return status.getNMAReason();
    }

    public boolean isAAPresent() {
        return status.isAAPresent();
    }

    public boolean isAASucceeded() {
        return status.isAASucceeded();
    }

    public boolean isCSPresent() {
        return status.isCSPresent();
    }

    public boolean isCSSucceeded() {
        return status.isCSSucceeded();
    }

    public boolean isDSPresent() {
        return status.isDSPresent();
    }

    public boolean isDSSucceeded() {
        return status.isDSSucceeded();
    }

    public boolean isEACCAPresent() {
        return status.isEACCAPresent();
    }

    public boolean isEACCASucceeded() {
        return status.isEACCASucceeded();
    }

    public boolean isHTPresent() {
        return status.isHTPresent();
    }

    public boolean isHTSucceeded() {
        return status.isHTSucceeded();
    }

    /**
     * Each with* method sets one group's verdict, reason and result on the working status and
     * returns this builder so calls chain, e.g. new VerificationStatusBuilder().withDS(v,
     * r).withCS(v, r, chain).build().
     */
    public VerificationStatusBuilder withAA(Verdict verdict, ReasonCode reason, ActiveAuthenticationResult result) {
        status.setAA(verdict, reason, result);
        return this;
    }

    public VerificationStatusBuilder withCS(Verdict verdict, ReasonCode reason, List<Certificate> certificateChain) {
        status.setCS(verdict, reason, certificateChain);
        return this;
    }

    public VerificationStatusBuilder withDS(Verdict verdict, ReasonCode reason) {
        status.setDS(verdict, reason);
        return this;
    }

    public VerificationStatusBuilder withEACCA(Verdict verdict, ReasonCode reason, CAResult result) {
        status.setEACCA(verdict, reason, result);
        return this;
    }

    public VerificationStatusBuilder withHT(Verdict verdict, ReasonCode reason, Map<Integer,HashMatchResult> hashResults) {
        status.setHT(verdict, reason, hashResults);
        return this;
    }

    /**
     * NMA is the only group that also takes two access keys; they are stored with the verdict and
     * carried over by copyOf.
     */
    public VerificationStatusBuilder withNMA(Verdict verdict, ReasonCode reason, AccessKeySpec formalKey, AccessKeySpec actualKey) {
        status.setNMA(verdict, reason, formalKey, actualKey);
        return this;
    }

    /**
     * Copies the given status rather than keeping it, so with* calls on this builder leave the
     * caller's object unchanged.
     */
    public VerificationStatusBuilder(VerificationStatus status) {
        this.status = copyOf(status);
    }
}
