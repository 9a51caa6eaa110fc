/*
 * Collects the outcome of several verification checks for logging: a verdict and a reason string
 * for each of AA, CS, DS, EACCA and HT, result objects for AA and EACCA, and a certificate chain.
 * Values arrive only through the setters, one per field, and only the two result objects have
 * getters. A new instance starts with fresh AA and EACCA result objects and every other field
 * null. equals, hashCode and toString all cover the same thirteen fields, so a field added later
 * has to be added to all three to keep them consistent.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Logging data related to verification results.
 */
public class VerificationStatus implements Serializable {

    private static final long serialVersionUID = 156963L;

    private String AAReason;
    /**
     * Starts non-null, so a freshly built status already holds a result object even if setAAResult
     * is never called; the setter can still replace it with null, and equals and hashCode handle
     * that case.
     */
    private ActiveAuthenticationResult AAResult = new ActiveAuthenticationResult();
    private String AAVerdict;
    /**
     * Left null until setCertificateChain is called; the array methods used below treat null as a
     * value of its own, not as an empty chain.
     */
    private Certificate[] certificateChain;
    private String CSReason;
    private String CSVerdict;
    private String DSReason;
    private String DSVerdict;
    private String EACCAReason;
    /**
     * The field shares its name with its type, so inside this class the field name and the type
     * name resolve by context; like AAResult it starts as a fresh, non-null object.
     */
    private EACCAResult EACCAResult = new EACCAResult();
    private String EACCAVerdict;
    private String HTReason;
    private String HTVerdict;

    /**
     * Called on the other object from equals, so a subclass that overrides this to reject plain
     * VerificationStatus instances keeps equality symmetric in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof VerificationStatus;
    }

    /**
     * Compares all thirteen fields in declaration order and returns false at the first mismatch.
     * Each labelled block is a null-safe field check: it breaks out to the next field when both
     * values are null or equal, and falls through to return false otherwise.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VerificationStatus)) {
            return false;
        }
        final VerificationStatus other = (VerificationStatus) o;
        // The instanceof test only shows that o is a VerificationStatus; asking o whether it
        // accepts this object lets a subclass decline the comparison.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$AAReason = this.AAReason;
        final Object other$AAReason = other.AAReason;
        Label_0065: {
            if (this$AAReason == null) {
                if (other$AAReason == null) {
                    break Label_0065;
                }
            }
            else if (this$AAReason.equals(other$AAReason)) {
                break Label_0065;
            }
            return false;
        }
        // The two result objects are read through their getters while the string fields are read
        // directly; both give the stored value here, but an overriding getter in a subclass would
        // change what is compared.
        final Object this$AAResult = this.getAAResult();
        final Object other$AAResult = other.getAAResult();
        Label_0102: {
            if (this$AAResult == null) {
                if (other$AAResult == null) {
                    break Label_0102;
                }
            }
            else if (this$AAResult.equals(other$AAResult)) {
                break Label_0102;
            }
            return false;
        }
        final Object this$AAVerdict = this.AAVerdict;
        final Object other$AAVerdict = other.AAVerdict;
        Label_0139: {
            if (this$AAVerdict == null) {
                if (other$AAVerdict == null) {
                    break Label_0139;
                }
            }
            else if (this$AAVerdict.equals(other$AAVerdict)) {
                break Label_0139;
            }
            return false;
        }
        // deepEquals counts two null chains as equal, a null chain and an empty one as different,
        // and compares the Certificate elements with their own equals.
        if (!Arrays.deepEquals(this.certificateChain, other.certificateChain)) {
            return false;
        }
        final Object this$CSReason = this.CSReason;
        final Object other$CSReason = other.CSReason;
        Label_0189: {
            if (this$CSReason == null) {
                if (other$CSReason == null) {
                    break Label_0189;
                }
            }
            else if (this$CSReason.equals(other$CSReason)) {
                break Label_0189;
            }
            return false;
        }
        final Object this$CSVerdict = this.CSVerdict;
        final Object other$CSVerdict = other.CSVerdict;
        Label_0226: {
            if (this$CSVerdict == null) {
                if (other$CSVerdict == null) {
                    break Label_0226;
                }
            }
            else if (this$CSVerdict.equals(other$CSVerdict)) {
                break Label_0226;
            }
            return false;
        }
        final Object this$DSReason = this.DSReason;
        final Object other$DSReason = other.DSReason;
        Label_0263: {
            if (this$DSReason == null) {
                if (other$DSReason == null) {
                    break Label_0263;
                }
            }
            else if (this$DSReason.equals(other$DSReason)) {
                break Label_0263;
            }
            return false;
        }
        final Object this$DSVerdict = this.DSVerdict;
        final Object other$DSVerdict = other.DSVerdict;
        Label_0300: {
            if (this$DSVerdict == null) {
                if (other$DSVerdict == null) {
                    break Label_0300;
                }
            }
            else if (this$DSVerdict.equals(other$DSVerdict)) {
                break Label_0300;
            }
            return false;
        }
        final Object this$EACCAReason = this.EACCAReason;
        final Object other$EACCAReason = other.EACCAReason;
        Label_0337: {
            if (this$EACCAReason == null) {
                if (other$EACCAReason == null) {
                    break Label_0337;
                }
            }
            else if (this$EACCAReason.equals(other$EACCAReason)) {
                break Label_0337;
            }
            return false;
        }
        final Object this$EACCAResult = this.getEACCAResult();
        final Object other$EACCAResult = other.getEACCAResult();
        Label_0374: {
            if (this$EACCAResult == null) {
                if (other$EACCAResult == null) {
                    break Label_0374;
                }
            }
            else if (this$EACCAResult.equals(other$EACCAResult)) {
                break Label_0374;
            }
            return false;
        }
        final Object this$EACCAVerdict = this.EACCAVerdict;
        final Object other$EACCAVerdict = other.EACCAVerdict;
        Label_0411: {
            if (this$EACCAVerdict == null) {
                if (other$EACCAVerdict == null) {
                    break Label_0411;
                }
            }
            else if (this$EACCAVerdict.equals(other$EACCAVerdict)) {
                break Label_0411;
            }
            return false;
        }
        final Object this$HTReason = this.HTReason;
        final Object other$HTReason = other.HTReason;
        Label_0448: {
            if (this$HTReason == null) {
                if (other$HTReason == null) {
                    break Label_0448;
                }
            }
            else if (this$HTReason.equals(other$HTReason)) {
                break Label_0448;
            }
            return false;
        }
        // The last field is checked without a label because its result decides the whole method:
        // equal or both null gives true, anything else false.
        final Object this$HTVerdict = this.HTVerdict;
        final Object other$HTVerdict = other.HTVerdict;
        if (this$HTVerdict == null) {
            if (other$HTVerdict == null) {
                return true;
            }
        }
        else if (this$HTVerdict.equals(other$HTVerdict)) {
            return true;
        }
        return false;
    }

    public ActiveAuthenticationResult getAAResult() {
        return this.AAResult;
    }

    public EACCAResult getEACCAResult() {
        return this.EACCAResult;
    }

    /**
     * Starts at 1 and, for each field in the same order as equals, multiplies by 59 and adds the
     * field's hash, using 43 for null. Two statuses that equals accepts therefore get the same
     * hash, as long as the result and Certificate types keep their own equals and hashCode
     * consistent.
     */
    @Override
    public int hashCode() {
        int result = 1;
        final Object $AAReason = this.AAReason;
        // For example, with AAReason null the running value goes from 1 to 1 * 59 + 43 = 102
        // before the next field is mixed in.
        result = result * 59 + (($AAReason == null) ? 43 : $AAReason.hashCode());
        final Object $AAResult = this.getAAResult();
        result = result * 59 + (($AAResult == null) ? 43 : $AAResult.hashCode());
        final Object $AAVerdict = this.AAVerdict;
        result = result * 59 + (($AAVerdict == null) ? 43 : $AAVerdict.hashCode());
        // deepHashCode gives 0 for a null chain, so that case adds nothing beyond the
        // multiplication by 59, unlike the 43 used for null scalar fields.
        result = result * 59 + Arrays.deepHashCode(this.certificateChain);
        final Object $CSReason = this.CSReason;
        result = result * 59 + (($CSReason == null) ? 43 : $CSReason.hashCode());
        final Object $CSVerdict = this.CSVerdict;
        result = result * 59 + (($CSVerdict == null) ? 43 : $CSVerdict.hashCode());
        final Object $DSReason = this.DSReason;
        result = result * 59 + (($DSReason == null) ? 43 : $DSReason.hashCode());
        final Object $DSVerdict = this.DSVerdict;
        result = result * 59 + (($DSVerdict == null) ? 43 : $DSVerdict.hashCode());
        final Object $EACCAReason = this.EACCAReason;
        result = result * 59 + (($EACCAReason == null) ? 43 : $EACCAReason.hashCode());
        final Object $EACCAResult = this.getEACCAResult();
        result = result * 59 + (($EACCAResult == null) ? 43 : $EACCAResult.hashCode());
        final Object $EACCAVerdict = this.EACCAVerdict;
        result = result * 59 + (($EACCAVerdict == null) ? 43 : $EACCAVerdict.hashCode());
        final Object $HTReason = this.HTReason;
        result = result * 59 + (($HTReason == null) ? 43 : $HTReason.hashCode());
        final Object $HTVerdict = this.HTVerdict;
        result = result * 59 + (($HTVerdict == null) ? 43 : $HTVerdict.hashCode());
        return result;
    }

    public void setAAReason(final String AAReason) {
        this.AAReason = AAReason;
    }

    /**
     * Accepts null, which replaces the default result object built at construction.
     */
    public void setAAResult(final ActiveAuthenticationResult AAResult) {
        this.AAResult = AAResult;
    }

    public void setAAVerdict(final String AAVerdict) {
        this.AAVerdict = AAVerdict;
    }

    /**
     * Keeps the caller's array itself, so later changes to its elements by the caller show up in
     * equals, hashCode and toString of this status.
     */
    public void setCertificateChain(final Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public void setCSReason(final String CSReason) {
        this.CSReason = CSReason;
    }

    public void setCSVerdict(final String CSVerdict) {
        this.CSVerdict = CSVerdict;
    }

    public void setDSReason(final String DSReason) {
        this.DSReason = DSReason;
    }

    public void setDSVerdict(final String DSVerdict) {
        this.DSVerdict = DSVerdict;
    }

    public void setEACCAReason(final String EACCAReason) {
        this.EACCAReason = EACCAReason;
    }

    public void setEACCAResult(final EACCAResult EACCAResult) {
        this.EACCAResult = EACCAResult;
    }

    public void setEACCAVerdict(final String EACCAVerdict) {
        this.EACCAVerdict = EACCAVerdict;
    }

    public void setHTReason(final String HTReason) {
        this.HTReason = HTReason;
    }

    public void setHTVerdict(final String HTVerdict) {
        this.HTVerdict = HTVerdict;
    }

    /**
     * String concatenation prints null fields as null, and deepToString prints each certificate
     * through its own toString, or null for a missing chain.
     */
    @Override
    public String toString() {
        return "VerificationStatus(AAReason=" + this.AAReason + ", AAResult=" + this.getAAResult() + ", AAVerdict=" + this.AAVerdict + ", certificateChain=" + Arrays.deepToString(this.certificateChain) + ", CSReason=" + this.CSReason + ", CSVerdict=" + this.CSVerdict + ", DSReason=" + this.DSReason + ", DSVerdict=" + this.DSVerdict + ", EACCAReason=" + this.EACCAReason + ", EACCAResult=" + this.getEACCAResult() + ", EACCAVerdict=" + this.EACCAVerdict + ", HTReason=" + this.HTReason + ", HTVerdict=" + this.HTVerdict + ")";
    }
}
