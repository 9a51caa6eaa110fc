package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * File operation that will step two steps of the chain of commands that is used to read a document.
 * This step will perform chip authentication, when enabled, and execute terminal authentication, when enabled.
 */
class EacVerificationStep implements FileOperation {
    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * DocumentType of the MRTD document that is being read.
     */
    private final DocumentType verifyAccessControl;
    /**
     * The configuration.
     */
    private final ReaderConfig readerConfig;
    /**
     * The access key spec which has been used to access the chip.
     */
    private final AccessKeySpec accessKeySpec;
    /**
     * The collection of key stores holding the terminal authentication credentials.
     */
    private final List<KeyStore> keyStores;
    /**
     * The feature detector.
     */
    private final FeatureDetector featureDetector;

    /**
     * Creates a file operation that will step two steps of the chain of commands that is used to read a document.
     * This step will perform terminal authentication, when enabled.
     *
     * @param verifyAccessControl The DocumentType of the document which is being read.
     * @param readerConfig        The configuration.
     * @param accessKeySpec       The access key spec that has been used.
     * @param keyStores           The collection of key stores that have been added.
     * @param featureDetector     The feature detector.
     */
    EacVerificationStep(final DocumentType verifyAccessControl, final ReaderConfig readerConfig, final AccessKeySpec accessKeySpec, final List<KeyStore> keyStores, final FeatureDetector featureDetector) {
        this.verifyAccessControl = verifyAccessControl;
        this.readerConfig = readerConfig;
        this.accessKeySpec = accessKeySpec;
        this.keyStores = keyStores;
        this.featureDetector = featureDetector;
    }

    @Override
    public void execute(final ReadingContext readingContext) throws Exception {
        // Determine which Access Control features we might be able to verify
        featureDetector.detectAccessControlFeatures(verifyAccessControl,
                readingContext.filesRead,
                readingContext.securityInfos,
                readingContext.accessControlBuilder);

        // Execute early Chip Authentication, if enabled
        EACCAResult earlyCAResult = null;
        // Early chip authentication runs here, before terminal authentication, so that its result
        // can be passed to terminal authentication below. When early CA is disabled, earlyCAResult
        // stays null, and AaEaccaVerificationStep runs the blinded variant later instead.
        if (readerConfig.isEACCAEnabled() && readerConfig.doEarlyEACCA()) {
            earlyCAResult = doChipAuthentication(readingContext, readerConfig, readingContext.securityInfos, readingContext.verificationBuilder);
            // A null result covers every failure path of doChipAuthentication: interrupted
            // reading, missing security infos, no matching public key info, no preferred CA info,
            // and an exception during the protocol. The helper records a status itself where one
            // applies, so nothing is recorded here for a null result.
            if (earlyCAResult != null) {
                // Success is only recorded as present but not checked. The CA result is kept so
                // that the later verification step can make the final judgement.
                readingContext.verificationBuilder.withEACCA(
                        VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                        VerificationStatus.ReasonCode.UNKNOWN,
                        new CAResult(earlyCAResult, null, null));
            }
        }

        // execute Terminal Authentication, if possible and requested
        if (DocumentType.ICAO_MRTD.equals(verifyAccessControl) && readingContext.accessControlBuilder.isEACTAPresent()
                && keyStores != null && !keyStores.isEmpty() && readerConfig.isEACTAEnabled()) {
            // Terminal authentication is only attempted for ICAO MRTDs that advertise EAC-TA, and
            // only when at least one key store is configured and TA is enabled. A null or empty
            // list of key stores skips it entirely.
            checkTerminalAuthentication(readingContext, accessKeySpec, earlyCAResult, readingContext.securityInfos, readingContext.accessControlBuilder);
            // Only a successful TA grants access to the files that were held back. Without it, the
            // skipped files are never promoted to read, and any TA failure leaves them skipped.
            if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(readingContext.accessControlBuilder.getEACTA())) {
                // We now have confirmation we can read all the files!
                readingContext.filesRead.addAll(readingContext.filesSkipped);
            }
        }
    }

    /**
     * Does the chip authentication.
     *
     * @param readingContext     The ReadingContext instance.
     * @param readerConfig       The processor configuration.
     * @param securityInfos      Collection of security info objects.
     * @param verificationBuilder The verification status builder to which the built VerificationStatus can be added, if
     *                           any.
     * @return The result, or null.
     */
    private EACCAResult doChipAuthentication(
            final ReadingContext readingContext, final ReaderConfig readerConfig,
            final Collection<SecurityInfo> securityInfos, final VerificationStatusBuilder verificationBuilder) {
        // Returns null without touching the verification builder, so no EAC-CA status is
        // recorded for these cases.
        if (readingContext.readerStatus.shouldStopReading()) {
            logger.info("Not trying Chip Authentication, interrupted");
            return null;
        } else if (securityInfos == null) {
            logger.warning("Not executing Chip Authentication, unable to get security infos");
            return null;
        } else {
            // When several CA infos are present, the configured cipher and agreement preference
            // orders decide which one is used. If no CA info is found, the method falls through to
            // the final return null.
            final ChipAuthenticationInfo chipAuthenticationInfo =
                    SecurityInfoUtil.getPreferredChipAuthenticationInfo(
                            securityInfos,
                            readerConfig.getEACCASymmetricCipherPreferredOrderOrder(),
                            readerConfig.getEACCAAgreementTypePreferredOrder());

            if (chipAuthenticationInfo != null) {
                // The key id links the chosen CA info to its public key info. A chip may publish
                // several keys, and a mismatch would use the wrong key.
                final BigInteger keyId = chipAuthenticationInfo.getKeyId();
                final ChipAuthenticationPublicKeyInfo chipAuthenticationPublicKeyInfo =
                        SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(keyId, securityInfos);

                if (chipAuthenticationPublicKeyInfo == null) {
                    logger.warning("Could not get chip authentication public key info corresponding to keyId " + keyId);
                    verificationBuilder.withEACCA(
                            VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                            null);
                    return null;
                } else {
                    final String oid = chipAuthenticationInfo.getObjectIdentifier();
                    final String agreementAlg = chipAuthenticationPublicKeyInfo.getObjectIdentifier();
                    final PublicKey publicKey = chipAuthenticationPublicKeyInfo.getSubjectPublicKey();

                    final EACCAResult eaccaResult;
                    try {
                        eaccaResult = readingContext.service.doEACCA(keyId, oid, agreementAlg, publicKey);
                    } catch (final Exception e) {
                        logger.log(Level.WARNING, "Exception during chip authentication, continuing", e);
                        // The exception is handled as non-fatal, so reading continues after a
                        // failed chip authentication.
                        readingContext.handleException(e, false);
                        readingContext.exceptionLogger.log(Level.WARNING, e);
                        verificationBuilder.withEACCA(
                                VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.UNKNOWN,
                                null);
                        return null;
                    }
                    return eaccaResult;
                }
            }
        }
        return null;
    }

    /**
     * Check Terminal Authentication.
     *
     * @param readingContext The reading context.
     * @param accessKeySpec  The doc access key.
     * @param eaccaResult    The result from EAC-CA.
     * @param securityInfos  Collection of security info objects.
     * @param statusBuilder  The status builder in case we succeeded.
     */
    private void checkTerminalAuthentication(
            final ReadingContext readingContext, final AccessKeySpec accessKeySpec, final EACCAResult eaccaResult,
            final Collection<SecurityInfo> securityInfos, final AccessControlStatusBuilder statusBuilder) {
        performTerminalAuthentication(readingContext, eaccaResult, securityInfos, accessKeySpec, keyStores, statusBuilder);
    }

    /**
     * Performs terminal authentication.
     *
     * @param readingContext The ReadingContext.
     * @param eaccaResult    The EAC-CA result.
     * @param securityInfos  Collection of security info objects.
     * @param accessKeySpec  The access key spec.
     * @param cvcaStores     The key stores to load the terminal credentials from.
     * @param statusBuilder  The AC status builder
     */
    private void performTerminalAuthentication(
            final ReadingContext readingContext, final EACCAResult eaccaResult,
            final Collection<SecurityInfo> securityInfos,
            final AccessKeySpec accessKeySpec, final List<KeyStore> cvcaStores,
            final AccessControlStatusBuilder statusBuilder) {
        // This runs before EF.CVCA is read, so an interrupted read sends no further commands to
        // the chip.
        if (readingContext.readerStatus.shouldStopReading()) {
            logger.info("Not performing Terminal Authentication, interrupted");
            return;
        }
        CVCAFile cvcaFile = null;
        try {
            // A failure to read or parse EF.CVCA is only logged. TA is still attempted afterwards
            // with the fallback reference.
            final InterpretedBytes<CVCAFile> cvcaFileInterpreted = CardServiceUtil.getCVCAFile(readingContext.service,
                    securityInfos);
            if (cvcaFileInterpreted != null) {
                cvcaFile = cvcaFileInterpreted.getInterpretedObject();
            }
        } catch (final Exception e) {
            logger.log(Level.WARNING, "EAC-TA failed with exception", e);

            readingContext.exceptionLogger.log(Level.WARNING, e);
        }

        try {
            // Try CVCA reference(s) in the given CVCAFile instance
            final List<CVCPrincipal> cvcaCandidates = new ArrayList<>();
            // The primary reference is tried before the alternative one. The loop stops at the
            // first candidate whose credentials are found and whose TA succeeds.
            if (cvcaFile != null) {
                final CVCPrincipal cvcaReference = cvcaFile.getCAReference();
                if (cvcaReference != null) {
                    cvcaCandidates.add(cvcaReference);
                }

                final CVCPrincipal altCVCAReference = cvcaFile.getAltCAReference();
                if (altCVCAReference != null) {
                    cvcaCandidates.add(altCVCAReference);
                }
            }
            // Without any reference from EF.CVCA, a fixed test CVCA reference is used, so
            // credentials are only found if a key store holds that reference.
            if (cvcaCandidates.isEmpty()) {
                logger.warning("Performing EAC-TA without having seen EF.CVCA");
                cvcaCandidates.add(new CVCPrincipal("UTTEST00001"));
            }

            for (CVCPrincipal cvcaReference : cvcaCandidates) {
                /* Load the terminal credentials for this CVCA. */
                final EACTACredentials credentials = CvcaCredentialLoader.loadCredentials(cvcaReference, cvcaStores);

                // A missing credential set for one reference is not an error; the next candidate
                // is tried instead. If no candidate has credentials, EAC-TA status is left
                // unchanged.
                if (credentials == null) {
                    continue;
                }

                /* Our keystore contains the secrets. */
                final PrivateKey privateKey = credentials.getPrivateKey();
                final Certificate[] terminalCertificateChain = credentials.getChain();
                // Every certificate in the chain must be a CardVerifiableCertificate. Any other
                // type makes the cast fail, and the resulting ClassCastException is caught by the
                // outer handler below.
                final List<CardVerifiableCertificate> certificates = new ArrayList<>(terminalCertificateChain.length);
                for (final Certificate cardVerifiableCertificate : terminalCertificateChain) {
                    certificates.add((CardVerifiableCertificate) cardVerifiableCertificate);
                }
                // The TA variant depends on the access protocol that succeeded. BAC binds TA to
                // the document number, PACE binds it to the PACE result. BAC is checked first, so
                // it wins if both report success. The cast assumes the access key spec is a
                // BACKeySpec whenever BAC succeeded.
                if (statusBuilder.isBACSucceeded()) {
                    final BACKeySpec bacKeySpec = (BACKeySpec) accessKeySpec;
                    final String documentNumber = bacKeySpec.getDocumentNumber();
                    final EACTAResult eactaResult = readingContext.service.doEACTA(
                            cvcaReference, certificates, privateKey,
                            null, eaccaResult, documentNumber);
                    statusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                            AccessControlStatus.ReasonCode.SUCCEEDED,
                            eactaResult);
                    // Returns after the first success, so the remaining candidates are not tried.
                    return;
                } else if (statusBuilder.isPACESucceeded()) {
                    final PACEResult paceResult = statusBuilder.getPACEResult();
                    final EACTAResult eactaResult = readingContext.service.doEACTA(
                            cvcaReference, certificates, privateKey,
                            null, eaccaResult, paceResult);
                    statusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                            AccessControlStatus.ReasonCode.SUCCEEDED,
                            eactaResult);
                    return;
                }
            }
        } catch (final Exception e) {
            // An exception from any candidate, such as a TA rejection or a bad credential, ends
            // the loop. Later candidates are not tried and the EAC-TA status is not set.
            logger.log(Level.WARNING, "Exception", e);
            readingContext.exceptionLogger.log(Level.WARNING, e);
        }
    }
}
