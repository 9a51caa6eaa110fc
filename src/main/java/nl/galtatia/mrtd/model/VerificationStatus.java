/*
 * Stores a Verdict and a ReasonCode for each check, plus a detail object for some checks, such as
 * the certificate chain or the hash results. Each setter replaces one check's group of fields
 * while holding the object's lock, and every getter takes the same lock. The with* methods set one
 * check the same way and return this, so calls can be chained on one instance. A new instance
 * starts with every verdict and reason set to UNKNOWN. verified() reduces four of the checks to a
 * single yes-or-no answer.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import org.jmrtd.AccessKeySpec;

/**
 * Describes verification status of zero or more of the following:
 *
 * - Active authentication
 * - EAC chip authentication
 * - Certificate chain check
 * - Document signature
 * - Hash checks
 * - Non matching alert
 */
public class VerificationStatus implements Serializable {

	/**
	 * Part of the serialized form: changing this value makes streams written with the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3705759310397056561L;

  /**
   * (A)ctive authentication
   */
  private Verdict aa;
  private ReasonCode aaReason;
  private ActiveAuthenticationResult aaResult;

  /**
   * Certificate chain
   */
  private Verdict cs;
  private ReasonCode csReason;
  /**
   * Stored as the reference passed to setCS, so getCertificateChain returns that same list.
   */
  private List<Certificate> certificateChain;

  /**
   * (D)ocument (S)ignature
   */
  private Verdict ds;
  private ReasonCode dsReason;

  /**
   * EAC chip authentication
   */
  private Verdict eacCA;
  private ReasonCode eacCAReason;
  private CAResult eacCAResult;

  /**
   * (H)ash dependent functionality (for example in response to PA)
   */
  private Verdict ht;
  private ReasonCode htReason;
  /**
   * Set only together with the ht verdict through setHT, and cleared to null by setAll.
   */
  private Map<Integer, HashMatchResult> hashResults;

  /**
   * (N)on (M)atching access control with (A)lert
   */
  private Verdict nma;
  private ReasonCode nmaReason;
  /**
   * Declared as AccessKeySpec while setNMA accepts any KeySpec; setNMA checks the type before
   * storing.
   */
  private AccessKeySpec nmaFormalKey;
  private AccessKeySpec nmaActualKey;

  /**
   * Every verdict and reason starts as UNKNOWN and every detail object starts as null.
   */
  public VerificationStatus() {
    setAll(Verdict.UNKNOWN, ReasonCode.UNKNOWN);
  }

  /**
   * Fills each check in the order ht, ds, cs, aa, eacCA, nma. An NMA key that is not an
   * AccessKeySpec throws IllegalArgumentException, and then no instance is returned.
   */
  public VerificationStatus(
      Verdict htVerdict,
      ReasonCode htReason,
      Map<Integer, HashMatchResult> hashResults,
      Verdict dsVerdict,
      ReasonCode dsReason,
      Verdict csVerdict,
      ReasonCode csReason,
      List<Certificate> certChain,
      Verdict aaVerdict,
      ReasonCode aaReason,
      ActiveAuthenticationResult aaResult,
      Verdict ecVerdict,
      ReasonCode ecReason,
      CAResult ecResult,
      Verdict nmaVerdict,
      ReasonCode nmaReason,
      KeySpec nmaKeyFormal,
      KeySpec nmaKeyActual) {
    setHT(htVerdict, htReason, hashResults);
    setDS(dsVerdict, dsReason);
    setCS(csVerdict, csReason, certChain);
    setAA(aaVerdict, aaReason, aaResult);
    setEACCA(ecVerdict, ecReason, ecResult);
    setNMA(nmaVerdict, nmaReason, nmaKeyFormal, nmaKeyActual);
  }

  /**
   * Compares all 18 fields: verdicts and reasons by identity, and detail objects null-safely with
   * equals. It takes no lock, unlike the getters.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    VerificationStatus other = (VerificationStatus) obj;
    if (aa != other.aa)
      return false;
    if (aaReason != other.aaReason)
      return false;
    if (aaResult == null) {
      if (other.aaResult != null)
        return false;
    } else if (!aaResult.equals(other.aaResult))
      return false;
    if (certificateChain == null) {
      if (other.certificateChain != null)
        return false;
    } else if (!certificateChain.equals(other.certificateChain))
      return false;
    if (cs != other.cs)
      return false;
    if (csReason != other.csReason)
      return false;
    if (ds != other.ds)
      return false;
    if (dsReason != other.dsReason)
      return false;
    if (eacCA != other.eacCA)
      return false;
    if (eacCAReason != other.eacCAReason)
      return false;
    if (eacCAResult == null) {
      if (other.eacCAResult != null)
        return false;
    } else if (!eacCAResult.equals(other.eacCAResult))
      return false;
    if (hashResults == null) {
      if (other.hashResults != null)
        return false;
    } else if (!hashResults.equals(other.hashResults))
      return false;
    if (ht != other.ht)
      return false;
    if (htReason != other.htReason)
      return false;
    if (nma != other.nma)
      return false;
    if (nmaActualKey == null) {
      if (other.nmaActualKey != null)
        return false;
    } else if (!nmaActualKey.equals(other.nmaActualKey))
      return false;
    if (nmaFormalKey == null) {
      if (other.nmaFormalKey != null)
        return false;
    } else if (!nmaFormalKey.equals(other.nmaFormalKey))
      return false;
    if (nmaReason != other.nmaReason)
      return false;
    return true;
  }

  /**
   * Each getter is synchronized on its own. Reading a verdict and its reason through two calls can
   * still see values from different setter calls if another thread sets in between.
   */
  public synchronized Verdict getAA() {
    return aa;
  }

  public synchronized ReasonCode getAAReason() {
    return aaReason;
  }

  public synchronized ActiveAuthenticationResult getAAResult() {
    return aaResult;
  }

  public synchronized Verdict getCS() {
    return cs;
  }

  public synchronized ReasonCode getCSReason() {
    return csReason;
  }

  public synchronized List<Certificate> getCertificateChain() {
    return certificateChain;
  }

  public synchronized Verdict getDS() {
    return ds;
  }

  public synchronized ReasonCode getDSReason() {
    return dsReason;
  }

  public synchronized Verdict getEACCA() {
    return eacCA;
  }

  public synchronized ReasonCode getEACCAReason() {
    return eacCAReason;
  }

  public synchronized CAResult getEACCAResult() {
    return eacCAResult;
  }

  public synchronized Verdict getHT() {
    return ht;
  }

  public synchronized ReasonCode getHTReason() {
    return htReason;
  }

  public synchronized Map<Integer, HashMatchResult> getHashResults() {
    return hashResults;
  }

  public synchronized Verdict getNMA() {
    return nma;
  }

  /**
   * Returns the stored AccessKeySpec under its KeySpec supertype, matching the parameter type of
   * setNMA.
   */
  public synchronized KeySpec getNMAActualKey() {
    return nmaActualKey;
  }

  public synchronized KeySpec getNMAFormalKey() {
    return nmaFormalKey;
  }

  public synchronized ReasonCode getNMAReason() {
    return nmaReason;
  }

  /**
   * Folds the same 18 fields as equals into an int, starting from 11 and multiplying by 1991 at
   * each step, with null counting as 0. Overflow simply wraps in int arithmetic.
   */
  @Override
  public int hashCode() {
    final int prime = 1991;
    int result = 11;
    result = prime * result + ((aa == null) ? 0 : aa.hashCode());
    result = prime * result + ((aaReason == null) ? 0 : aaReason.hashCode());
    result = prime * result + ((aaResult == null) ? 0 : aaResult.hashCode());
    result = prime * result + ((certificateChain == null) ? 0 : certificateChain.hashCode());
    result = prime * result + ((cs == null) ? 0 : cs.hashCode());
    result = prime * result + ((csReason == null) ? 0 : csReason.hashCode());
    result = prime * result + ((ds == null) ? 0 : ds.hashCode());
    result = prime * result + ((dsReason == null) ? 0 : dsReason.hashCode());
    result = prime * result + ((eacCA == null) ? 0 : eacCA.hashCode());
    result = prime * result + ((eacCAReason == null) ? 0 : eacCAReason.hashCode());
    result = prime * result + ((eacCAResult == null) ? 0 : eacCAResult.hashCode());
    result = prime * result + ((hashResults == null) ? 0 : hashResults.hashCode());
    result = prime * result + ((ht == null) ? 0 : ht.hashCode());
    result = prime * result + ((htReason == null) ? 0 : htReason.hashCode());
    result = prime * result + ((nma == null) ? 0 : nma.hashCode());
    result = prime * result + ((nmaActualKey == null) ? 0 : nmaActualKey.hashCode());
    result = prime * result + ((nmaFormalKey == null) ? 0 : nmaFormalKey.hashCode());
    result = prime * result + ((nmaReason == null) ? 0 : nmaReason.hashCode());
    return result;
  }

  /**
   * These checks read the verdict without the lock and call a method on it, so a null verdict, for
   * example one passed to the full constructor, throws NullPointerException. NMA has no such pair.
   */
  public boolean isAAPresent() {
    return aa.isPresent();
  }

  public boolean isAASucceeded() {
    return aa.isSucceeded();
  }

  public boolean isCSPresent() {
    return cs.isPresent();
  }

  public boolean isCSSucceeded() {
    return cs.isSucceeded();
  }

  public boolean isDSPresent() {
    return ds.isPresent();
  }

  public boolean isDSSucceeded() {
    return ds.isSucceeded();
  }

  public boolean isEACCAPresent() {
    return eacCA.isPresent();
  }

  public boolean isEACCASucceeded() {
    return eacCA.isSucceeded();
  }

  public boolean isHTPresent() {
    return ht.isPresent();
  }

  public boolean isHTSucceeded() {
    return ht.isSucceeded();
  }

  /**
   * Replaces the verdict, the reason and the detail object together, so a reader holding the lock
   * never sees half of an update.
   */
  public synchronized void setAA(Verdict verdict, ReasonCode reason, ActiveAuthenticationResult result) {
    this.aa = verdict;
    this.aaReason = reason;
    this.aaResult = result;
  }

  /**
   * Gives all six checks the same verdict and reason and clears every detail object, including the
   * certificate chain, the hash results and both NMA keys.
   */
  @Deprecated
  public synchronized void setAll(Verdict overallVerdict, ReasonCode overallReason) {
    this.setAA(overallVerdict, overallReason, null);
    this.setCS(overallVerdict, overallReason, null);
    this.setDS(overallVerdict, overallReason);
    this.setHT(overallVerdict, overallReason, null);
    this.setEACCA(overallVerdict, overallReason, null);
    this.setNMA(overallVerdict, overallReason, null, null);
  }

  public synchronized void setCS(Verdict verdict, ReasonCode reason, List<Certificate> certificateChain) {
    this.cs = verdict;
    this.csReason = reason;
    this.certificateChain = certificateChain;
  }

  public synchronized void setDS(Verdict verdict, ReasonCode reason) {
    this.ds = verdict;
    this.dsReason = reason;
  }

  public synchronized void setEACCA(Verdict verdict, ReasonCode reason, CAResult result) {
    this.eacCA = verdict;
    this.eacCAReason = reason;
    this.eacCAResult = result;
  }

  public synchronized void setHT(Verdict verdict, ReasonCode reason, Map<Integer, HashMatchResult> hashResults) {
    this.ht = verdict;
    this.htReason = reason;
    this.hashResults = hashResults;
  }

  /**
   * Both key checks run before any field is assigned, so a call that throws leaves the previous
   * NMA state unchanged.
   */
  public synchronized void setNMA(Verdict verdict, ReasonCode reason, KeySpec formalKey, KeySpec actualKey) {
    if (formalKey != null && !(formalKey instanceof AccessKeySpec)) {
      throw new IllegalArgumentException("Was expecting an access key spec for formal NMA key");
    }
    if (actualKey != null && !(actualKey instanceof AccessKeySpec)) {
      throw new IllegalArgumentException("Was expecting an access key spec for actual NMA key");
    }
    this.nma = verdict;
    this.nmaReason = reason;
    // These casts cannot fail: each key is either null or has passed the instanceof check above.
    this.nmaFormalKey = (AccessKeySpec)formalKey;
    this.nmaActualKey = (AccessKeySpec)actualKey;
  }

  @Override
	public String toString() {
		return "VerificationStatus [" +
			   "aa: " + aa +
		       ", eacCA: " + eacCA +
			   ", cs: " + cs +
			   ", ds: " + ds +
			   ", ht: " + ht +
			   ", nma: " + nma +
			"]";
  }

  /**
   * Requires aa, ht, cs and ds to all be PRESENT_SUCCEEDED; eacCA and nma are not read. For
   * example, those four succeeded with eacCA PRESENT_FAILED still gives true, and any of the four
   * being PRESENT_NOT_CHECKED gives false.
   */
  public boolean verified() {
	  return aa == Verdict.PRESENT_SUCCEEDED && ht == Verdict.PRESENT_SUCCEEDED && cs == Verdict.PRESENT_SUCCEEDED && ds == Verdict.PRESENT_SUCCEEDED;
  }

  /**
   * The fluent forms delegate to the synchronized setters and return this. There is no withNMA, so
   * NMA can only be set through setNMA or the full constructor.
   */
  public VerificationStatus withAA(Verdict verdict, ReasonCode reason, ActiveAuthenticationResult result) {
    setAA(verdict, reason, result);
    return this;
  }

  public VerificationStatus withCS(Verdict verdict, ReasonCode reason, List<Certificate> certificates) {
    setCS(verdict, reason, certificates);
    return this;
  }

  public VerificationStatus withDS(Verdict verdict, ReasonCode reason) {
    setDS(verdict, reason);
    return this;
  }

  /**
   * Assigns the fields directly under the lock instead of calling setEACCA; the effect is the
   * same.
   */
  public synchronized VerificationStatus withEACCA(Verdict verdict, ReasonCode reason, CAResult result) {
    this.eacCA = verdict;
    this.eacCAReason = reason;
    this.eacCAResult = result;
    return this;
  }

  public VerificationStatus withHT(Verdict verdict, ReasonCode reason, Map<Integer, HashMatchResult> hashResults) {
    setHT(verdict, reason, hashResults);
    return this;
  }

  /**
   * Only PRESENT_SUCCEEDED reports succeeded. PRESENT_FAILED and PRESENT_NOT_CHECKED both report
   * present but not succeeded, and UNKNOWN is indistinguishable from NOT_PRESENT through these two
   * flags.
   */
  public enum Verdict {
    NOT_PRESENT(false, false), PRESENT_FAILED(true, false), PRESENT_NOT_CHECKED(true, false), PRESENT_SUCCEEDED(true, true), UNKNOWN(false, false);

    boolean present;
    boolean succeeded;

    Verdict(boolean present, boolean succeeded) {
      this.present = present;
      this.succeeded = succeeded;
    }

    public boolean isPresent() {
      return present;
    }

    public boolean isSucceeded() {
      return succeeded;
    }
  }

  /**
   * Enum constants are serialized by name, so renaming or removing a constant breaks
   * deserialization of stored instances that use it.
   */
  public enum ReasonCode {
    ALL_HASHES_MATCH,
    CERTIFICATE_EXPIRED,
    COULD_NOT_BUILD_CHAIN_FAILURE,
    FOUND_A_CHAIN_SUCCEEDED,
    HASH_MISMATCH_FAILURE,
    NO_CSCA_TRUST_ANCHORS_FOUND_FAILURE,
    NO_VERIFIER,
    NON_MATCH_ALERT,
    NOT_SUPPORTED,
    PRESENCE_DETECTED,
    READ_ERROR_CONFIGURATION_FAILURE,
    READ_ERROR_SOD_FAILURE,
    SIGNATURE_CHECKED,
    SIGNATURE_FAILURE,
    STORED_HASH_NOT_FOUND_FAILURE,
    SUCCEEDED,
    UNEXPECTED_EXCEPTION_FAILURE,
    UNKNOWN,
    UNSUPPORTED_DIGEST_ALGORITHM_FAILURE,
    UNSUPPORTED_KEY_TYPE_FAILURE,
    UNSUPPORTED_SIGNATURE_ALGORITHM_FAILURE
  }

}
