/*
 * Builds a VerifierConfig by changing a private copy through chained with* calls, then returns a
 * further copy from build so later calls don't alter configs already built.
 */
package nl.galtatia.mrtd;

import nl.galtatia.mrtd.model.DocumentType;

public class VerifierConfigBuilder {

    private final VerifierConfig config;

    /**
     * Starts from the defaults: ICAO_MRTD with DS/CS, EAC-CA and AA all enabled.
     */
    public VerifierConfigBuilder() {
        this(new VerifierConfig());
    }

    public VerifierConfig build() {
        return new VerifierConfig(config);
    }

    public VerifierConfigBuilder withAAEnabled(boolean aaEnabled) {
        config.setAAEnabled(aaEnabled);
        return this;
    }

    public VerifierConfigBuilder withDSCSVerificationEnabled(boolean enabled) {
        config.setDSCSVerificationEnabled(enabled);
        return this;
    }

    public VerifierConfigBuilder withDocumentType(DocumentType documentType) {
        config.setDocumentType(documentType);
        return this;
    }

    public VerifierConfigBuilder withEACCAEnabled(boolean enabled) {
        config.setEACCAEnabled(enabled);
        return this;
    }

    /**
     * Copies the given config, so this builder never changes the caller's object.
     */
    public VerifierConfigBuilder(VerifierConfig config) {
        this.config = new VerifierConfig(config);
    }
}
