/*
 * Builds ReaderConfig values through fluent with-methods. Each one passes its argument to the
 * matching package-private setter on a private working config and returns the builder so calls can
 * be chained. The constructor copies its starting config, so edits never reach the caller's
 * instance. build returns a fresh copy each time, so later with-calls leave configs already built
 * unchanged, and one builder can produce several variants. The setter rules carry over: null
 * preference orders become the defaults, and the file list and AA challenge are copied.
 */
package nl.galtatia.mrtd;

import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

public class ReaderConfigBuilder {

    /**
     * The working copy that every with-method changes. It is never returned directly; build always
     * copies it.
     */
    private final ReaderConfig config;

    /**
     * Starts from the defaults of the no-argument ReaderConfig constructor.
     */
    public ReaderConfigBuilder() {
        this(new ReaderConfig());
    }

    /**
     * Copies the working config through the copy constructor, so the result is independent of
     * further builder calls.
     */
    public ReaderConfig build() {
        return new ReaderConfig(config);
    }

    /**
     * The setter stores a copy of the array, and null clears any challenge set earlier.
     */
    public ReaderConfigBuilder withAAChallenge(byte[] aaChallenge) {
        config.setAAChallenge(aaChallenge);
        return this;
    }

    public ReaderConfigBuilder withAAEnabled(boolean aaEnabled) {
        config.setAAEnabled(aaEnabled);
        return this;
    }

    /**
     * The list is copied, so changing it after this call has no effect; null removes the list.
     */
    public ReaderConfigBuilder withAllowedFileList(List<Short> allowedFiles) {
        config.setAllowedFileList(allowedFiles);
        return this;
    }

    public ReaderConfigBuilder withBACByDefaultEnabled(boolean bacByDefaultEnabled) {
        config.setBACByDefaultEnabled(bacByDefaultEnabled);
        return this;
    }

    public ReaderConfigBuilder withBACEnabled(boolean bacEnabled) {
        config.setBACEnabled(bacEnabled);
        return this;
    }

    public ReaderConfigBuilder withDocumentType(DocumentType documentType) {
        config.setDocumentType(documentType);
        return this;
    }

    /**
     * Null does not keep the earlier value; the setter resets it to the ECDH-first default.
     */
    public ReaderConfigBuilder withEACCAAgreementTypePreferredOrder(ReaderConfig.AgreementTypePreferredOrder eaccaAgreementOrder) {
        config.setEACCAAgreementTypePreferredOrder(eaccaAgreementOrder);
        return this;
    }

    public ReaderConfigBuilder withEACCAEnabled(boolean eaccaEnabled) {
        config.setEACCAEnabled(eaccaEnabled);
        return this;
    }

    public ReaderConfigBuilder withEACCASymmetricCipherPreferredOrder(ReaderConfig.SymmetricCipherPreferredOrder eaccaCipherOrder) {
        config.setEACCASymmetricCipherPreferredOrder(eaccaCipherOrder);
        return this;
    }

    public ReaderConfigBuilder withEACTAEnabled(boolean eactaEnabled) {
        config.setEACTAEnabled(eactaEnabled);
        return this;
    }

    public ReaderConfigBuilder withEarlyEACCA(boolean earlyEACCA) {
        config.setEarlyEACCA(earlyEACCA);
        return this;
    }

    public ReaderConfigBuilder withMaxBufferBlockSize(int maxBufferBlockSize) {
        config.setMaxBufferBlockSize(maxBufferBlockSize);
        return this;
    }

    public ReaderConfigBuilder withMaxTranceiveSize(int maxTranceiveSize) {
        config.setMaxTranceiveSize(maxTranceiveSize);
        return this;
    }

    /**
     * Null resets the PACE agreement order to its default, the same as for the EAC-CA orders.
     */
    public ReaderConfigBuilder withPACEAgreementTypePreferredOrder(ReaderConfig.AgreementTypePreferredOrder paceAgreementOrder) {
        config.setPACEAgreementTypePreferredOrder(paceAgreementOrder);
        return this;
    }

    public ReaderConfigBuilder withPACEEnabled(boolean paceEnabled) {
        config.setPACEEnabled(paceEnabled);
        return this;
    }

    public ReaderConfigBuilder withPACEMappingPreferredOrder(ReaderConfig.PACEMappingPreferredOrder paceMappingOrder) {
        config.setPACEMappingPreferredOrder(paceMappingOrder);
        return this;
    }

    public ReaderConfigBuilder withPrimaryAccessControlFallbackEnabled(boolean primaryAccessControlFallbackEnabled) {
        config.setPrimaryAccessControlFallbackEnabled(primaryAccessControlFallbackEnabled);
        return this;
    }

    public ReaderConfigBuilder withProgressReportingChunkSize(int progressReportingChunkSize) {
        config.setProgressReportingChunkSize(progressReportingChunkSize);
        return this;
    }

    public ReaderConfigBuilder withSFIEnabled(boolean sfiEnabled) {
        config.setSFIEnabled(sfiEnabled);
        return this;
    }

    public ReaderConfigBuilder withShouldCheckMAC(boolean shouldCheckMAC) {
        config.setShouldCheckMAC(shouldCheckMAC);
        return this;
    }

    public ReaderConfigBuilder withShouldPreferEACCAOverAAIfAARequiresExtendedLength(boolean preferEACCAOverAA) {
        config.setShouldPreferEACCAOverAAIfAARequiresExtendedLength(preferEACCAOverAA);
        return this;
    }

    /**
     * Works on a copy, so the given config is never changed. A null argument throws
     * NullPointerException when the copy constructor reads its first field.
     */
    public ReaderConfigBuilder(ReaderConfig config) {
        this.config = new ReaderConfig(config);
    }
}
