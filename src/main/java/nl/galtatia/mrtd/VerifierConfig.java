/*
 * Holds serializable verifier settings: a document type and three switches that enable DS/CS
 * verification, EAC-CA and AA. Public code reads them through getters. The setters and the copy
 * constructor are package-private, so only code in this package, such as VerifierConfigBuilder,
 * can change a config.
 */
package nl.galtatia.mrtd;

import java.io.Serializable;

import nl.galtatia.mrtd.model.DocumentType;

public class VerifierConfig implements Serializable {

    /**
     * Used by the no-argument constructor, which also turns on all three checks.
     */
    private static final DocumentType DEFAULT_DOCUMENT_TYPE = DocumentType.ICAO_MRTD;
    private DocumentType documentType;
    private boolean dscsVerificationEnabled;
    private boolean eaccaEnabled;
    private boolean aaEnabled;

    public VerifierConfig() {
        this(DEFAULT_DOCUMENT_TYPE, true, true, true);
    }

    void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    void setDSCSVerificationEnabled(boolean dscsVerificationEnabled) {
        this.dscsVerificationEnabled = dscsVerificationEnabled;
    }

    void setEACCAEnabled(boolean eaccaEnabled) {
        this.eaccaEnabled = eaccaEnabled;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    public boolean isDSCSVerificationEnabled() {
        return dscsVerificationEnabled;
    }

    public boolean isEACCAEnabled() {
        return eaccaEnabled;
    }

    /**
     * Copies all four settings into a new object, so the copy and the original can then change
     * independently.
     */
    VerifierConfig(VerifierConfig config) {
        this(config.documentType, config.dscsVerificationEnabled, config.eaccaEnabled, config.aaEnabled);
    }

    void setAAEnabled(boolean aaEnabled) {
        this.aaEnabled = aaEnabled;
    }

    public VerifierConfig(DocumentType documentType, boolean dscsEnabled, boolean eaccaEnabled, boolean aaEnabled) {
        this.documentType = documentType;
        this.dscsVerificationEnabled = dscsEnabled;
        this.eaccaEnabled = eaccaEnabled;
        this.aaEnabled = aaEnabled;
    }
}
