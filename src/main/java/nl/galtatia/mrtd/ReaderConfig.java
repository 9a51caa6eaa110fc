/*
 * Holds the reader's settings: the document type, an optional list of allowed files, which
 * access-control and authentication steps (BAC, PACE, EAC-TA, AA, EAC-CA) are on, preference
 * orders for EAC-CA and PACE algorithms, an optional AA challenge, and transfer and progress
 * sizes. Every constructor ends in the full-parameter constructor, which assigns each field
 * through its package-private setter. The setters replace null preference orders with the class
 * defaults and copy the allowed-file list and AA challenge. Code outside the package can only set
 * values through the constructors or ReaderConfigBuilder. Only a subset of the fields takes part
 * in equals and hashCode.
 */
package nl.galtatia.mrtd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

/**
 * Provides configuration of the reader.
 */
public class ReaderConfig implements Serializable {

    /**
     * Choice between DESede and AES. Only the EAC-CA cipher order uses it, and it defaults to AES
     * first.
     */
    public enum SymmetricCipherPreferredOrder {
        PREFER_DESEDE_OVER_AES,
        PREFER_AES_OVER_DESEDE
    }

    /**
     * Choice between ECDH and DH key agreement. Separate values are kept for EAC-CA and for PACE,
     * and both default to ECDH first.
     */
    public enum AgreementTypePreferredOrder {
        PREFER_ECDH_OVER_DH,
        PREFER_DH_OVER_ECDH
    }

    /**
     * The six possible orderings of the three PACE mappings CAM, GM and IM. Each name lists them
     * from most to least preferred.
     */
    public enum PACEMappingPreferredOrder {
        PREFER_CAM_OVER_GM_OVER_IM,
        PREFER_CAM_OVER_IM_OVER_GM,
        PREFER_GM_OVER_IM_OVER_CAM,
        PREFER_IM_OVER_GM_OVER_CAM,
        PREFER_GM_OVER_CAM_OVER_IM,
        PREFER_IM_OVER_CAM_OVER_GM
    }

    private static final DocumentType DEFAULT_DOCUMENT_TYPE = DocumentType.ICAO_MRTD;
    /**
     * The default leaves the allowed-file list null, not empty, and the getter passes that null
     * through unchanged.
     */
    private static final List<Short> DEFAULT_ALLOWED_FILE_LIST = null;
    /**
     * With no challenge configured, getAAChallenge returns null.
     */
    private static final byte[] DEFAULT_AA_CHALLENGE = null;
    private static final SymmetricCipherPreferredOrder DEFAULT_SYMMETRIC_CIPHER_ORDER = ReaderConfig.SymmetricCipherPreferredOrder.PREFER_AES_OVER_DESEDE;
    private static final AgreementTypePreferredOrder DEFAULT_EACCA_AGREEMENT_ORDER = ReaderConfig.AgreementTypePreferredOrder.PREFER_ECDH_OVER_DH;
    /**
     * This reuses the EAC-CA constant, so changing that default also changes the PACE default.
     */
    private static final AgreementTypePreferredOrder DEFAULT_PACE_AGREEMENT_ORDER = DEFAULT_EACCA_AGREEMENT_ORDER;
    /**
     * GM first, then CAM, then IM. The constructor and setPACEMappingPreferredOrder both
     * substitute this when given null.
     */
    private static final PACEMappingPreferredOrder DEFAULT_PACE_MAPPING_ORDER = PACEMappingPreferredOrder.PREFER_GM_OVER_CAM_OVER_IM;

    /**
     * MRTDReader reads this through getDocumentType and hands it to onDocumentStart and to each
     * read step.
     */
    private DocumentType documentType;
    /**
     * A private copy of the caller's list, or null. Duplicates and order are kept as given.
     */
    private List<Short> allowedFileList;
    private boolean bacByDefaultEnabled;
    private boolean bacEnabled;
    private boolean paceEnabled;
    private boolean eactaEnabled;
    private boolean primaryAccessControlFallbackEnabled;
    private boolean sfiEnabled;
    /**
     * The no-argument constructor sets this to 256.
     */
    private int maxTranceiveSize;
    /**
     * The no-argument constructor sets this to 223.
     */
    private int maxBufferBlockSize;
    /**
     * The no-argument constructor sets this to 1373.
     */
    private int progressReportingChunkSize;
    private boolean shouldCheckMAC;

    private boolean aaEnabled;
    private boolean eaccaEnabled;
    private boolean earlyEACCA;

    private boolean preferEACCAOverAA;
    private AgreementTypePreferredOrder eaccaAgreementOrder;
    private SymmetricCipherPreferredOrder eaccaCipherOrder;
    private AgreementTypePreferredOrder paceAgreementOrder;
    private PACEMappingPreferredOrder paceMappingOrder;
    /**
     * Transient, so Java serialization skips it and a deserialized config has a null challenge.
     */
    private transient byte[] aaChallenge;

    /**
     * The default arguments, by position, enable BAC by default, BAC, the primary access-control
     * fallback, AA, preferring EAC-CA over AA, and MAC checking. PACE, EAC-TA, EAC-CA, early
     * EAC-CA and SFI stay off. The sizes are 256, 223 and 1373, and there is no file list and no
     * AA challenge.
     */
    public ReaderConfig() {
        this(
                DEFAULT_DOCUMENT_TYPE,
                DEFAULT_ALLOWED_FILE_LIST,
                true, true, false, true,
                false, true, false, false, true,
                DEFAULT_SYMMETRIC_CIPHER_ORDER, DEFAULT_EACCA_AGREEMENT_ORDER, DEFAULT_PACE_AGREEMENT_ORDER,
                DEFAULT_PACE_MAPPING_ORDER, DEFAULT_AA_CHALLENGE, false,
                256, 223, 1373, true
        );
    }

    void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    void setBACByDefaultEnabled(boolean bacByDefaultEnabled) {
        this.bacByDefaultEnabled = bacByDefaultEnabled;
    }

    void setBACEnabled(boolean bacEnabled) {
        this.bacEnabled = bacEnabled;
    }

    void setEarlyEACCA(boolean earlyEACCA) {
        this.earlyEACCA = earlyEACCA;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean doEarlyEACCA() {
        return earlyEACCA;
    }

    void setEACCAEnabled(boolean eaccaEnabled) {
        this.eaccaEnabled = eaccaEnabled;
    }

    /**
     * Compares the file list, earlyEACCA, documentType, the AA, BAC-by-default, EAC-CA, EAC-TA and
     * PACE flags, the two PACE orders and sfiEnabled. Configs that differ only in bacEnabled, the
     * fallback flag, the EAC-CA preferences, preferEACCAOverAA, the challenge, the sizes or
     * shouldCheckMAC compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass never equals a plain ReaderConfig.
        if (getClass() != obj.getClass())
            return false;
        ReaderConfig other = (ReaderConfig) obj;
        // Two null lists count as equal. Otherwise List.equals compares element by element in
        // order, so [1, 2] differs from [2, 1].
        if (allowedFileList == null) {
            if (other.allowedFileList != null)
                return false;
        } else if (!allowedFileList.equals(other.allowedFileList))
            return false;
        if (earlyEACCA != other.earlyEACCA)
            return false;
        // Enum constants are singletons, so a reference comparison is enough here and for both
        // PACE order fields.
        if (documentType != other.documentType)
            return false;
        if (aaEnabled != other.aaEnabled)
            return false;
        if (bacByDefaultEnabled != other.bacByDefaultEnabled)
            return false;
        if (eaccaEnabled != other.eaccaEnabled)
            return false;
        if (eactaEnabled != other.eactaEnabled)
            return false;
        if (paceEnabled != other.paceEnabled)
            return false;
        if (paceAgreementOrder != other.paceAgreementOrder)
            return false;
        if (paceMappingOrder != other.paceMappingOrder)
            return false;
        return sfiEnabled == other.sfiEnabled;
    }

    void setEACTAEnabled(boolean eactaEnabled) {
        this.eactaEnabled = eactaEnabled;
    }

    void setPACEEnabled(boolean paceEnabled) {
        this.paceEnabled = paceEnabled;
    }

    /**
     * Returns the array held in the field, which setAAChallenge made as a copy of the caller's
     * input. It is null when unset or after deserialization.
     */
    public byte[] getAAChallenge() {
        return aaChallenge;
    }

    /**
     * Wraps the stored copy in a read-only view; a null list is returned as null.
     */
    public List<Short> getAllowedFileList() {
        return allowedFileList == null ? null : Collections.unmodifiableList(allowedFileList);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public AgreementTypePreferredOrder getEACCAAgreementTypePreferredOrder() {
        return eaccaAgreementOrder;
    }

    public SymmetricCipherPreferredOrder getEACCASymmetricCipherPreferredOrderOrder() {
        return eaccaCipherOrder;
    }

    public int getMaxBufferBlockSize() {
        return maxBufferBlockSize;
    }

    public int getMaxTranceiveSize() {
        return maxTranceiveSize;
    }

    public AgreementTypePreferredOrder getPACEAgreementTypePreferredOrder() {
        return paceAgreementOrder;
    }

    public PACEMappingPreferredOrder getPACEMappingPreferredOrder() {
        return paceMappingOrder;
    }

    public int getProgressReportingChunkSize() {
        return progressReportingChunkSize;
    }

    void setPrimaryAccessControlFallbackEnabled(boolean primaryAccessControlFallbackEnabled) {
        this.primaryAccessControlFallbackEnabled = primaryAccessControlFallbackEnabled;
    }

    /**
     * Mixes exactly the fields that equals compares, so equal configs get equal hashes. Booleans
     * map to 1231 or 1237, as in Boolean.hashCode. For example, with a null list the first step
     * gives 31 * 1 + 0 = 31, and earlyEACCA false then gives 31 * 31 + 1237 = 2198.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((allowedFileList == null) ? 0 : allowedFileList.hashCode());
        result = prime * result + (earlyEACCA ? 1231 : 1237);
        result = prime * result + ((documentType == null) ? 0 : documentType.hashCode());
        result = prime * result + (aaEnabled ? 1231 : 1237);
        result = prime * result + (bacByDefaultEnabled ? 1231 : 1237);
        result = prime * result + (eaccaEnabled ? 1231 : 1237);
        result = prime * result + (eactaEnabled ? 1231 : 1237);
        result = prime * result + (paceEnabled ? 1231 : 1237);
        result = prime * result + ((paceAgreementOrder == null) ? 0 : paceAgreementOrder.hashCode());
        result = prime * result + ((paceMappingOrder == null) ? 0 : paceMappingOrder.hashCode());
        return prime * result + (sfiEnabled ? 1231 : 1237);
    }

    void setSFIEnabled(boolean sfiEnabled) {
        this.sfiEnabled = sfiEnabled;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    public boolean isBACByDefaultEnabled() {
        return bacByDefaultEnabled;
    }

    public boolean isBACEnabled() {
        return bacEnabled;
    }

    public boolean isEACCAEnabled() {
        return eaccaEnabled;
    }

    public boolean isEACTAEnabled() {
        return eactaEnabled;
    }

    public boolean isPACEEnabled() {
        return paceEnabled;
    }

    public boolean isPrimaryAccessControlFallbackEnabled() {
        return primaryAccessControlFallbackEnabled;
    }

    public boolean isSFIEnabled() {
        return sfiEnabled;
    }

    void setShouldCheckMAC(boolean shouldCheckMAC) {
        this.shouldCheckMAC = shouldCheckMAC;
    }

    void setShouldPreferEACCAOverAAIfAARequiresExtendedLength(boolean preferEACCAOverAA) {
        this.preferEACCAOverAA = preferEACCAOverAA;
    }

    public boolean shouldCheckMAC() {
        return shouldCheckMAC;
    }

    public boolean shouldPreferEACCAOverAAIfAARequiresExtendedLength() {
        return preferEACCAOverAA;
    }

    /**
     * Copies every field, including the ones equals ignores, by going through the full
     * constructor. The list and challenge are therefore copied again, so the new config shares no
     * mutable array or list with the source.
     */
    ReaderConfig(ReaderConfig config) {
        this(
                config.documentType,
                config.allowedFileList,
                config.bacByDefaultEnabled, config.bacEnabled, config.paceEnabled, config.primaryAccessControlFallbackEnabled,
                config.eactaEnabled, config.aaEnabled, config.eaccaEnabled, config.earlyEACCA, config.preferEACCAOverAA,
                config.eaccaCipherOrder, config.eaccaAgreementOrder, config.paceAgreementOrder, config.paceMappingOrder,
                config.aaChallenge,
                config.sfiEnabled,
                config.maxTranceiveSize, config.maxBufferBlockSize, config.progressReportingChunkSize, config.shouldCheckMAC
        );
    }

    void setAAEnabled(boolean aaEnabled) {
        this.aaEnabled = aaEnabled;
    }

    void setMaxTranceiveSize(int maxTranceiveSize) {
        this.maxTranceiveSize = maxTranceiveSize;
    }

    void setProgressReportingChunkSize(int progressReportingChunkSize) {
        this.progressReportingChunkSize = progressReportingChunkSize;
    }

    /**
     * Creates a new configuration based on the provided parameters.
     *
     * @param documentType                        document type
     * @param allowedFileList                     allowed files, may be {@code null}
     * @param bacByDefaultEnabled                 BAC by default enabled
     * @param bacEnabled                          BAC enabled
     * @param paceEnabled                         PACE enabled
     * @param primaryAccessControlFallbackEnabled primary access control fallback enabled
     * @param eactaEnabled                        EAC-TA enabled
     * @param aaEnabled                           AA enabled
     * @param eaccaEnabled                        EAC-CA enabled
     * @param earlyEACCA                          early EAC-CA
     * @param preferEACCAOverAA                   prefer EAC-CA over AA if AA requires extended length
     * @param eaccaCipherOrder                    AES or DESede preferred order for EAC-CA, {@code null} means the default order
     * @param eaccaAgreementOrder                 ECDH or DH preferred order for EAC-CA, {@code null} means the default order
     * @param paceAgreementOrder                  ECDH or DH preferred order for PACE, {@code null} means the default order
     * @param paceMappingOrder                    GM, CAM or IM preferred order for PACE, {@code null} means the default order
     * @param aaChallenge                         challenge to use in the AA step, may be {@code null}
     * @param sfiEnabled                          SFI usage enabled
     * @param maxTranceiveSize                    maximum tranceive size
     * @param maxBufferBlockSize                  maximum buffer block size
     * @param progressReportingChunkSize          progress reporting chunk size
     * @param shouldCheckMAC                      whether the MAC should be checked
     */
    public ReaderConfig(DocumentType documentType,
                        List<Short> allowedFileList,
                        boolean bacByDefaultEnabled,
                        boolean bacEnabled,
                        boolean paceEnabled,
                        boolean primaryAccessControlFallbackEnabled,
                        boolean eactaEnabled,
                        boolean aaEnabled,
                        boolean eaccaEnabled,
                        boolean earlyEACCA,
                        boolean preferEACCAOverAA,
                        SymmetricCipherPreferredOrder eaccaCipherOrder,
                        AgreementTypePreferredOrder eaccaAgreementOrder,
                        AgreementTypePreferredOrder paceAgreementOrder,
                        PACEMappingPreferredOrder paceMappingOrder,
                        byte[] aaChallenge,
                        boolean sfiEnabled,
                        int maxTranceiveSize,
                        int maxBufferBlockSize,
                        int progressReportingChunkSize,
                        boolean shouldCheckMAC
    ) {

        // Each setter assigns one field. Only the four order setters and the list and challenge
        // setters do anything more than store the value.
        setDocumentType(documentType);
        setAllowedFileList(allowedFileList);
        setBACByDefaultEnabled(bacByDefaultEnabled);
        setBACEnabled(bacEnabled);
        setPACEEnabled(paceEnabled);
        setPrimaryAccessControlFallbackEnabled(primaryAccessControlFallbackEnabled);
        setEACTAEnabled(eactaEnabled);
        setAAEnabled(aaEnabled);
        setEACCAEnabled(eaccaEnabled);
        setEarlyEACCA(earlyEACCA);
        setShouldPreferEACCAOverAAIfAARequiresExtendedLength(preferEACCAOverAA);
        // The null check here repeats the one inside the setter, so a null order ends up as the
        // default either way.
        setEACCASymmetricCipherPreferredOrder(eaccaCipherOrder == null ? DEFAULT_SYMMETRIC_CIPHER_ORDER : eaccaCipherOrder);
        setEACCAAgreementTypePreferredOrder(eaccaAgreementOrder == null ? DEFAULT_EACCA_AGREEMENT_ORDER : eaccaAgreementOrder);
        setPACEAgreementTypePreferredOrder(paceAgreementOrder == null ? DEFAULT_PACE_AGREEMENT_ORDER : paceAgreementOrder);
        setPACEMappingPreferredOrder(paceMappingOrder == null ? DEFAULT_PACE_MAPPING_ORDER : paceMappingOrder);
        setAAChallenge(aaChallenge);
        setSFIEnabled(sfiEnabled);
        setMaxTranceiveSize(maxTranceiveSize);
        setMaxBufferBlockSize(maxBufferBlockSize);
        setProgressReportingChunkSize(progressReportingChunkSize);
        setShouldCheckMAC(shouldCheckMAC);
    }

    /**
     * Null clears the challenge. Otherwise a new array of the same length is filled by arraycopy,
     * so later changes to the caller's array do not reach this config.
     */
    void setAAChallenge(byte[] aaChallenge) {
        if (aaChallenge == null) {
            this.aaChallenge = null;
            return;
        }
        this.aaChallenge = new byte[aaChallenge.length];
        System.arraycopy(aaChallenge, 0, this.aaChallenge, 0, aaChallenge.length);
    }

    /**
     * Null gives DEFAULT_PACE_AGREEMENT_ORDER, ECDH first. The EAC-CA cipher, EAC-CA agreement and
     * PACE mapping setters follow the same pattern.
     */
    void setPACEAgreementTypePreferredOrder(AgreementTypePreferredOrder paceAgreementOrder) {
        if (paceAgreementOrder != null) {
            this.paceAgreementOrder = paceAgreementOrder;
        } else {
            this.paceAgreementOrder = DEFAULT_PACE_AGREEMENT_ORDER;
        }
    }

    void setMaxBufferBlockSize(int maxBufferBlockSize) {
        this.maxBufferBlockSize = maxBufferBlockSize;
    }

    /**
     * Stores a new ArrayList copied from the argument, so later changes to the caller's list are
     * not seen; null stays null.
     */
    void setAllowedFileList(List<Short> allowedFileList) {
        this.allowedFileList = allowedFileList == null ? null : new ArrayList<>(allowedFileList);
    }

    void setEACCASymmetricCipherPreferredOrder(SymmetricCipherPreferredOrder eaccaCipherOrder) {
        if (eaccaCipherOrder != null) {
            this.eaccaCipherOrder = eaccaCipherOrder;
        } else {
            this.eaccaCipherOrder = DEFAULT_SYMMETRIC_CIPHER_ORDER;
        }
    }

    void setEACCAAgreementTypePreferredOrder(AgreementTypePreferredOrder eaccaAgreementOrder) {
        if (eaccaAgreementOrder != null) {
            this.eaccaAgreementOrder = eaccaAgreementOrder;
        } else {
            this.eaccaAgreementOrder = DEFAULT_EACCA_AGREEMENT_ORDER;
        }
    }

    void setPACEMappingPreferredOrder(PACEMappingPreferredOrder paceMappingOrder) {
        if (paceMappingOrder != null) {
            this.paceMappingOrder = paceMappingOrder;
        } else {
            this.paceMappingOrder = DEFAULT_PACE_MAPPING_ORDER;
        }
    }
}
