/*
 * Holds a flat set of reading and connection settings as nullable Boolean, Integer and String
 * fields plus an int array, each filled in through its own setter, and is Serializable under a
 * fixed version id. Equality, hashing and the text form all read the same nineteen fields, so two
 * instances are equal only when every field matches by value, with the int array compared element
 * by element. A field added later has to go into equals, hashCode and toString together, or two
 * equal objects could produce different hashes.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

public class MRTDConfiguration implements Serializable {

    /**
     * Fixed stream version id: a serialized instance only deserializes into a class with the same
     * value, so changing it makes data written earlier fail with an InvalidClassException.
     */
    private static final long serialVersionUID = 79557L;

    /**
     * Every field is a wrapper type, a String or an array, so each stays null until its setter is
     * called; equals and hashCode treat null as a value of its own rather than as false or zero.
     */
    private Boolean AAEnabled;
    private Boolean allowResumeNFCReading;
    private Boolean BACByDefaultEnabled;
    private Integer clientServerHttpRetries;
    private Integer clientServerHttpWaitPeriod;
    private Boolean debugModeEnabled;
    private Boolean DSCSEnabled;
    private Boolean EACCAEnabled;
    private Boolean extendedLengthAPDUEnabled;
    private Integer extendedLengthMaxBufferBlockSize;
    private Integer NFCMaxBufferBlockSize;
    private Integer NFCMinimalIsoDepTimeout;
    private Integer NFCReaderModePresenceCheckDelay;
    private Boolean PACEEnabled;
    private String accessControlPriority;
    /**
     * Holds the array reference exactly as handed to setAllowedFIDs; its contents, not its
     * identity, take part in equals, hashCode and toString.
     */
    private int[] allowedFIDs;
    private String clientServerBaseUrl;
    private String CSCAKeyStoreType;
    private String documentType;

    /**
     * Lets a subclass narrow equality: equals asks the other object whether it accepts this one,
     * so an override that returns false for a plain instance makes equality fail in both
     * directions and keeps it symmetric.
     */
    protected boolean canEqual(Object o) {
        return o instanceof MRTDConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference skips all nineteen field comparisons.
        if (o == this) return true;
        // The instanceof test rejects null and foreign types before the cast, so a null argument
        // returns false instead of throwing.
        if (!(o instanceof MRTDConfiguration)) return false;
        MRTDConfiguration other = (MRTDConfiguration) o;
        if (!other.canEqual(this)) return false;
        Object this$AAEnabled = this.AAEnabled;
        Object other$AAEnabled = other.AAEnabled;
        // Null-aware comparison repeated for each object field: two nulls match, a single null
        // fails, and otherwise the value's own equals decides, so Integer fields compare by number
        // and not by identity.
        if (this$AAEnabled == null ? other$AAEnabled != null : !this$AAEnabled.equals(other$AAEnabled))
            return false;
        Object this$allowResumeNFCReading = this.allowResumeNFCReading;
        Object other$allowResumeNFCReading = other.allowResumeNFCReading;
        if (this$allowResumeNFCReading == null ? other$allowResumeNFCReading != null : !this$allowResumeNFCReading.equals(other$allowResumeNFCReading))
            return false;
        Object this$BACByDefaultEnabled = this.BACByDefaultEnabled;
        Object other$BACByDefaultEnabled = other.BACByDefaultEnabled;
        if (this$BACByDefaultEnabled == null ? other$BACByDefaultEnabled != null : !this$BACByDefaultEnabled.equals(other$BACByDefaultEnabled))
            return false;
        Object this$clientServerHttpRetries = this.clientServerHttpRetries;
        Object other$clientServerHttpRetries = other.clientServerHttpRetries;
        if (this$clientServerHttpRetries == null ? other$clientServerHttpRetries != null : !this$clientServerHttpRetries.equals(other$clientServerHttpRetries))
            return false;
        Object this$clientServerHttpWaitPeriod = this.clientServerHttpWaitPeriod;
        Object other$clientServerHttpWaitPeriod = other.clientServerHttpWaitPeriod;
        if (this$clientServerHttpWaitPeriod == null ? other$clientServerHttpWaitPeriod != null : !this$clientServerHttpWaitPeriod.equals(other$clientServerHttpWaitPeriod))
            return false;
        Object this$debugModeEnabled = this.debugModeEnabled;
        Object other$debugModeEnabled = other.debugModeEnabled;
        if (this$debugModeEnabled == null ? other$debugModeEnabled != null : !this$debugModeEnabled.equals(other$debugModeEnabled))
            return false;
        Object this$DSCSEnabled = this.DSCSEnabled;
        Object other$DSCSEnabled = other.DSCSEnabled;
        if (this$DSCSEnabled == null ? other$DSCSEnabled != null : !this$DSCSEnabled.equals(other$DSCSEnabled))
            return false;
        Object this$EACCAEnabled = this.EACCAEnabled;
        Object other$EACCAEnabled = other.EACCAEnabled;
        if (this$EACCAEnabled == null ? other$EACCAEnabled != null : !this$EACCAEnabled.equals(other$EACCAEnabled))
            return false;
        Object this$extendedLengthAPDUEnabled = this.extendedLengthAPDUEnabled;
        Object other$extendedLengthAPDUEnabled = other.extendedLengthAPDUEnabled;
        if (this$extendedLengthAPDUEnabled == null ? other$extendedLengthAPDUEnabled != null : !this$extendedLengthAPDUEnabled.equals(other$extendedLengthAPDUEnabled))
            return false;
        Object this$extendedLengthMaxBufferBlockSize = this.extendedLengthMaxBufferBlockSize;
        Object other$extendedLengthMaxBufferBlockSize = other.extendedLengthMaxBufferBlockSize;
        if (this$extendedLengthMaxBufferBlockSize == null ? other$extendedLengthMaxBufferBlockSize != null : !this$extendedLengthMaxBufferBlockSize.equals(other$extendedLengthMaxBufferBlockSize))
            return false;
        Object this$NFCMaxBufferBlockSize = this.NFCMaxBufferBlockSize;
        Object other$NFCMaxBufferBlockSize = other.NFCMaxBufferBlockSize;
        if (this$NFCMaxBufferBlockSize == null ? other$NFCMaxBufferBlockSize != null : !this$NFCMaxBufferBlockSize.equals(other$NFCMaxBufferBlockSize))
            return false;
        Object this$NFCMinimalIsoDepTimeout = this.NFCMinimalIsoDepTimeout;
        Object other$NFCMinimalIsoDepTimeout = other.NFCMinimalIsoDepTimeout;
        if (this$NFCMinimalIsoDepTimeout == null ? other$NFCMinimalIsoDepTimeout != null : !this$NFCMinimalIsoDepTimeout.equals(other$NFCMinimalIsoDepTimeout))
            return false;
        Object this$NFCReaderModePresenceCheckDelay = this.NFCReaderModePresenceCheckDelay;
        Object other$NFCReaderModePresenceCheckDelay = other.NFCReaderModePresenceCheckDelay;
        if (this$NFCReaderModePresenceCheckDelay == null ? other$NFCReaderModePresenceCheckDelay != null : !this$NFCReaderModePresenceCheckDelay.equals(other$NFCReaderModePresenceCheckDelay))
            return false;
        Object this$PACEEnabled = this.PACEEnabled;
        Object other$PACEEnabled = other.PACEEnabled;
        if (this$PACEEnabled == null ? other$PACEEnabled != null : !this$PACEEnabled.equals(other$PACEEnabled))
            return false;
        // Arrays.equals compares length and then each element in order, so two null arrays are
        // equal, a null and an empty array are not, and {1, 2} differs from {2, 1}.
        if (!java.util.Arrays.equals(this.allowedFIDs, other.allowedFIDs)) return false;
        Object this$clientServerBaseUrl = this.clientServerBaseUrl;
        Object other$clientServerBaseUrl = other.clientServerBaseUrl;
        if (this$clientServerBaseUrl == null ? other$clientServerBaseUrl != null : !this$clientServerBaseUrl.equals(other$clientServerBaseUrl))
            return false;
        Object this$CSCAKeyStoreType = this.CSCAKeyStoreType;
        Object other$CSCAKeyStoreType = other.CSCAKeyStoreType;
        if (this$CSCAKeyStoreType == null ? other$CSCAKeyStoreType != null : !this$CSCAKeyStoreType.equals(other$CSCAKeyStoreType))
            return false;
        Object this$documentType = this.documentType;
        Object other$documentType = other.documentType;
        if (this$documentType == null ? other$documentType != null : !this$documentType.equals(other$documentType))
            return false;
        Object this$accessControlPriority = this.accessControlPriority;
        Object other$accessControlPriority = other.accessControlPriority;
        if (this$accessControlPriority == null ? other$accessControlPriority != null : !this$accessControlPriority.equals(other$accessControlPriority))
            return false;
        // Reached only when all nineteen fields match; the order of the checks changes only how
        // soon a mismatch returns, never the result.
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field into the running value as result * 59 + fieldHash, with 43 taking the
        // place of a null field, so objects that equals accepts always get the same hash.
        int PRIME = 59;
        int result = 1;
        Object $AAEnabled = this.AAEnabled;
        // Boolean.hashCode gives 1231 for true, so a true AAEnabled makes result 1 * 59 + 1231 =
        // 1290, while a null one makes it 1 * 59 + 43 = 102; later steps can overflow int, which
        // wraps silently and is harmless for a hash.
        result = result * PRIME + ($AAEnabled == null ? 43 : $AAEnabled.hashCode());
        Object $allowResumeNFCReading = this.allowResumeNFCReading;
        result = result * PRIME + ($allowResumeNFCReading == null ? 43 : $allowResumeNFCReading.hashCode());
        Object $BACByDefaultEnabled = this.BACByDefaultEnabled;
        result = result * PRIME + ($BACByDefaultEnabled == null ? 43 : $BACByDefaultEnabled.hashCode());
        Object $clientServerHttpRetries = this.clientServerHttpRetries;
        result = result * PRIME + ($clientServerHttpRetries == null ? 43 : $clientServerHttpRetries.hashCode());
        Object $clientServerHttpWaitPeriod = this.clientServerHttpWaitPeriod;
        result = result * PRIME + ($clientServerHttpWaitPeriod == null ? 43 : $clientServerHttpWaitPeriod.hashCode());
        Object $debugModeEnabled = this.debugModeEnabled;
        result = result * PRIME + ($debugModeEnabled == null ? 43 : $debugModeEnabled.hashCode());
        Object $DSCSEnabled = this.DSCSEnabled;
        result = result * PRIME + ($DSCSEnabled == null ? 43 : $DSCSEnabled.hashCode());
        Object $EACCAEnabled = this.EACCAEnabled;
        result = result * PRIME + ($EACCAEnabled == null ? 43 : $EACCAEnabled.hashCode());
        Object $extendedLengthAPDUEnabled = this.extendedLengthAPDUEnabled;
        result = result * PRIME + ($extendedLengthAPDUEnabled == null ? 43 : $extendedLengthAPDUEnabled.hashCode());
        Object $extendedLengthMaxBufferBlockSize = this.extendedLengthMaxBufferBlockSize;
        result = result * PRIME + ($extendedLengthMaxBufferBlockSize == null ? 43 : $extendedLengthMaxBufferBlockSize.hashCode());
        Object $NFCMaxBufferBlockSize = this.NFCMaxBufferBlockSize;
        result = result * PRIME + ($NFCMaxBufferBlockSize == null ? 43 : $NFCMaxBufferBlockSize.hashCode());
        Object $NFCMinimalIsoDepTimeout = this.NFCMinimalIsoDepTimeout;
        result = result * PRIME + ($NFCMinimalIsoDepTimeout == null ? 43 : $NFCMinimalIsoDepTimeout.hashCode());
        Object $NFCReaderModePresenceCheckDelay = this.NFCReaderModePresenceCheckDelay;
        result = result * PRIME + ($NFCReaderModePresenceCheckDelay == null ? 43 : $NFCReaderModePresenceCheckDelay.hashCode());
        Object $PACEEnabled = this.PACEEnabled;
        result = result * PRIME + ($PACEEnabled == null ? 43 : $PACEEnabled.hashCode());
        // Arrays.hashCode returns 0 for a null array instead of the 43 used for other fields, and
        // for {1, 2} computes (31 * 1 + 1) * 31 + 2 = 994, so arrays with equal contents hash
        // alike, matching the content comparison in equals.
        result = result * PRIME + java.util.Arrays.hashCode(this.allowedFIDs);
        Object $clientServerBaseUrl = this.clientServerBaseUrl;
        result = result * PRIME + ($clientServerBaseUrl == null ? 43 : $clientServerBaseUrl.hashCode());
        Object $CSCAKeyStoreType = this.CSCAKeyStoreType;
        result = result * PRIME + ($CSCAKeyStoreType == null ? 43 : $CSCAKeyStoreType.hashCode());
        Object $documentType = this.documentType;
        result = result * PRIME + ($documentType == null ? 43 : $documentType.hashCode());
        Object $accessControlPriority = this.accessControlPriority;
        result = result * PRIME + ($accessControlPriority == null ? 43 : $accessControlPriority.hashCode());
        return result;
    }

    /**
     * Like the other setters, this assigns directly with no check, so passing null puts the field
     * back to its unset state.
     */
    public void setAAEnabled(Boolean AAEnabled) {
        this.AAEnabled = AAEnabled;
    }

    public void setAccessControlPriority(String accessControlPriority) {
        this.accessControlPriority = accessControlPriority;
    }

    public void setAllowResumeNFCReading(Boolean allowResumeNFCReading) {
        this.allowResumeNFCReading = allowResumeNFCReading;
    }

    /**
     * Keeps the caller's array itself, so writing into that array later changes this object's
     * equals, hashCode and toString results, and an instance already stored in a hash-based set or
     * map would then sit under its old hash.
     */
    public void setAllowedFIDs(int[] allowedFIDs) {
        this.allowedFIDs = allowedFIDs;
    }

    public void setBACByDefaultEnabled(Boolean BACByDefaultEnabled) {
        this.BACByDefaultEnabled = BACByDefaultEnabled;
    }

    public void setCSCAKeyStoreType(String CSCAKeyStoreType) {
        this.CSCAKeyStoreType = CSCAKeyStoreType;
    }

    public void setClientServerBaseUrl(String clientServerBaseUrl) {
        this.clientServerBaseUrl = clientServerBaseUrl;
    }

    public void setClientServerHttpRetries(Integer clientServerHttpRetries) {
        this.clientServerHttpRetries = clientServerHttpRetries;
    }

    public void setClientServerHttpWaitPeriod(Integer clientServerHttpWaitPeriod) {
        this.clientServerHttpWaitPeriod = clientServerHttpWaitPeriod;
    }

    public void setDSCSEnabled(Boolean DSCSEnabled) {
        this.DSCSEnabled = DSCSEnabled;
    }

    public void setDebugModeEnabled(Boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public void setEACCAEnabled(Boolean EACCAEnabled) {
        this.EACCAEnabled = EACCAEnabled;
    }

    public void setExtendedLengthAPDUEnabled(Boolean extendedLengthAPDUEnabled) {
        this.extendedLengthAPDUEnabled = extendedLengthAPDUEnabled;
    }

    public void setExtendedLengthMaxBufferBlockSize(Integer extendedLengthMaxBufferBlockSize) {
        this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
    }

    public void setNFCMaxBufferBlockSize(Integer NFCMaxBufferBlockSize) {
        this.NFCMaxBufferBlockSize = NFCMaxBufferBlockSize;
    }

    public void setNFCMinimalIsoDepTimeout(Integer NFCMinimalIsoDepTimeout) {
        this.NFCMinimalIsoDepTimeout = NFCMinimalIsoDepTimeout;
    }

    public void setNFCReaderModePresenceCheckDelay(Integer NFCReaderModePresenceCheckDelay) {
        this.NFCReaderModePresenceCheckDelay = NFCReaderModePresenceCheckDelay;
    }

    public void setPACEEnabled(Boolean PACEEnabled) {
        this.PACEEnabled = PACEEnabled;
    }

    @Override
    public String toString() {
        // Prints the fields in a different order from their declaration, with null fields shown as
        // null and the array rendered by Arrays.toString, for example allowedFIDs=[1, 2] or
        // allowedFIDs=null.
        return "MRTDConfiguration(AAEnabled=" + this.AAEnabled + ", allowedFIDs=" + java.util.Arrays.toString(this.allowedFIDs) + ", allowResumeNFCReading=" + this.allowResumeNFCReading + ", BACByDefaultEnabled=" + this.BACByDefaultEnabled + ", clientServerBaseUrl=" + this.clientServerBaseUrl + ", clientServerHttpRetries=" + this.clientServerHttpRetries + ", clientServerHttpWaitPeriod=" + this.clientServerHttpWaitPeriod + ", CSCAKeyStoreType=" + this.CSCAKeyStoreType + ", debugModeEnabled=" + this.debugModeEnabled + ", documentType=" + this.documentType + ", DSCSEnabled=" + this.DSCSEnabled + ", EACCAEnabled=" + this.EACCAEnabled + ", extendedLengthAPDUEnabled=" + this.extendedLengthAPDUEnabled + ", extendedLengthMaxBufferBlockSize=" + this.extendedLengthMaxBufferBlockSize + ", NFCMaxBufferBlockSize=" + this.NFCMaxBufferBlockSize + ", NFCMinimalIsoDepTimeout=" + this.NFCMinimalIsoDepTimeout + ", NFCReaderModePresenceCheckDelay=" + this.NFCReaderModePresenceCheckDelay + ", PACEEnabled=" + this.PACEEnabled + ", accessControlPriority=" + this.accessControlPriority + ")";
    }
}
