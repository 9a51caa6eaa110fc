package nl.galtatia.mrtd;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.util.Hex;

import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.protocol.EACCAAPDUSender;

/**
 * File operation that executes AA and/or EAC-CA and then verifies the document.
 */
class AaEaccaVerificationStep implements FileOperation {
    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    /**
     * DocumentType of the MRTD document that is being read.
     */
    private final DocumentType documentType;
    /**
     * The configuration for the reader.
     */
    private final ReaderConfig readerConfig;
    /**
     * The configuration for the verifier.
     */
    private final VerifierConfig verifierConfig;
    /**
     * The actual verifier.
     */
    private final MRTDVerifier mrtdVerifier;
    /**
     * The EAC-CA callbacks.
     */
    private final EACCACallbacks eaccaCallbacks;
    /**
     * The feature detector.
     */
    private final FeatureDetector featureDetector;
    /**
     * The source of randomness
     */
    private final Random random;

    /**
     * Creates a file operation that will execute AA and/or EAC-CA, depending on the configuration.
     *
     * @param documentType    The documentType of the MRTD document that is being read.
     * @param readerConfig    The reader configuration.
     * @param verifierConfig  The verifier configuration.
     * @param mrtdVerifier    The actual verifier.
     * @param eaccaCallbacks  The EAC-CA callbacks.
     * @param featureDetector The feature detector.
     * @param random          The source of randomness
     */
    AaEaccaVerificationStep(final DocumentType documentType, final ReaderConfig readerConfig, final VerifierConfig verifierConfig, final MRTDVerifier mrtdVerifier, final EACCACallbacks eaccaCallbacks, final FeatureDetector featureDetector, final Random random) {
        this.documentType = documentType;
        this.readerConfig = readerConfig;
        this.verifierConfig = verifierConfig;
        this.mrtdVerifier = mrtdVerifier;
        this.eaccaCallbacks = eaccaCallbacks;
        this.featureDetector = featureDetector;
        this.random = random;
    }

    @Override
    public void execute(final ReadingContext readingContext) throws Exception {
        // Every push here is paired with the pop in the finally block below, so the stack stays
        // balanced even when verification throws.
        readingContext.statusBuilderStack.push(new ReaderStatusCollector());
        readingContext.callback.onVerificationStart();
        try {
            try {
                // execute AA and EAC-CA, if we have to
                runAaAndEacca(readingContext, readerConfig, readingContext.fileCache, readingContext.securityInfos, readingContext.verificationBuilder, eaccaCallbacks, readingContext.exceptionLogger);
                final ActiveAuthenticationResult activeAuthenticationResult = readingContext.verificationBuilder.getAAResult();
                final CAResult caResult = readingContext.verificationBuilder.getEACCAResult();
                // start verification
                readingContext.verificationBuilder = new VerificationStatusBuilder(mrtdVerifier.verify(documentType, verifierConfig,
                        readingContext.genericFile == null ? null : readingContext.genericFile.getInterpretedObject(),
                        InterpreterUtil.toDataGroupBytes(readingContext.fileCache),
                        readingContext.sodFile == null ? null : readingContext.sodFile.getInterpretedObject(), activeAuthenticationResult, caResult));
            } catch (final Exception e) {
                readingContext.handleException(e, false);
                // Logs and marks the read as fatal only once. If a fatal status is already set, it
                // is left as is and the exception is not logged again.
                if (readingContext.readerStatus != ReaderStatus.FAILED_FATAL) {
                    readingContext.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                    logger.log(Level.WARNING, "Unexpected exception during verification", e);
                    readingContext.exceptionLogger.log(Level.WARNING, e);
                }
            }
        } finally {
            // A recoverable failure during this step does not carry over, so reading resumes as
            // normal after verification.
            if (readingContext.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
                readingContext.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
            }
            // The callback always fires, with whatever builder exists. If verify() threw, this is
            // the pre-verification builder holding the AA and CA results.
            readingContext.callback.onVerificationFinished(readingContext.verificationBuilder.build(), readingContext.statusBuilderStack.pop().setReaderStatus(readingContext.readerStatus).build());
        }
    }

    /**
     * Run Active Authentication and/or Extented Access Control - Chip Authentication, if enabled in configuration and
     * requested by the reading parameters. Will expect the {@code VerificationStatusBuilder} to be ready to store the
     * results from AA and EAC-CA.
     *
     * @param readingContext     The ReadingContext instance.
     * @param readerConfig       The processor configuration.
     * @param fileCache          The file cache.
     * @param securityInfos      Collection of security info objects.
     * @param verificationStatusBuilder The VerificationStatusBuilder to which the AA result is appended, if any.
     * @param eaccaCallbacks     The external callbacks used to get the challenge.
     * @param exceptionLogger    The exception logger.
     */
    private void runAaAndEacca(final ReadingContext readingContext, final ReaderConfig readerConfig, final Map<Integer, InterpretedBytes<Object>> fileCache, final Collection<SecurityInfo> securityInfos, final VerificationStatusBuilder verificationStatusBuilder, final EACCACallbacks eaccaCallbacks, final ExceptionLogger exceptionLogger) {
        if (readingContext.readerStatus.shouldStopReading()) {
            logger.info("Not executing AA or EAC-CA, interrupted");
            return;
        }
        // do we have to actually run AA and/or EAC?
        if (!(readerConfig.isAAEnabled() || (readerConfig.isEACCAEnabled() && (!readerConfig.isEACCAEnabled() || !readerConfig.doEarlyEACCA())))) {
            return;
        }
        /* AA */
        ActiveAuthenticationResult activeAuthenticationResult = null;
        // Run AA if enabled (in parameters and reader config) and possible (AA present)
        if (readerConfig.isAAEnabled() && verificationStatusBuilder.isAAPresent()) {
            final DocumentType documentType = this.documentType;
            final AAConfig aaConfig = featureDetector.determineAAConfig(documentType, InterpreterUtil.toDataGroupBytes(fileCache), securityInfos);
            if (aaConfig == null) {
                // No usable AA configuration, so AA is skipped
                logger.info("Not executing AA, could not determined AA configuration");
                // activeAuthenticationResult is still null at this point, so no AA result is
                // stored.
                verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, activeAuthenticationResult);
            } else if (!readerConfig.shouldPreferEACCAOverAAIfAARequiresExtendedLength() || !readerConfig.isEACCAEnabled() || !verificationStatusBuilder.isEACCAPresent() || !featureDetector.aaRequiresExtendedLength(aaConfig)) {
                // get the challenge...
                byte[] challenge = readerConfig.getAAChallenge();
                // or to generate it, if necessary
                if (challenge == null) {
                    // With no challenge configured, a random 8-byte challenge is generated. A
                    // configured challenge is used exactly as given.
                    challenge = new byte[8];
                    random.nextBytes(challenge);
                }
                executeActiveAuthentication(readingContext, aaConfig, challenge, verificationStatusBuilder, exceptionLogger);
            } else {
                // AA is skipped in favour of CA only when that preference is set, CA is both
                // enabled and present, and AA needs extended-length APDUs.
                logger.info("Not executing AA, requires extended length");
                verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, activeAuthenticationResult);
            }
        } else {
            logger.info("Not executing AA, not requested");
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, activeAuthenticationResult);
        }
        /* EAC-CA */
        // should we execute EAC-CA as well? (enabled and not done early)
        if (readerConfig.isEACCAEnabled() && (!readerConfig.isEACCAEnabled() || !readerConfig.doEarlyEACCA())) {
            // is it present?
            if (!verificationStatusBuilder.isEACCAPresent()) {
                logger.info("Not performing EAC-CA, not present");
                return;
            }
            // create the CA protocol instance
            final BlindedCAProtocol blindedCAProtocol = new BlindedCAProtocol(readingContext.service, new EACCAAPDUSender(readingContext.service), readingContext.service.getWrapper());
            // determine the CA parameters
            final BlindedCAParameters blindedCAParameters;
            final PrivateKey skRA;
            // get them from the external callbacks
            if (eaccaCallbacks != null) {
                try {
                    // data group 14
                    final InterpretedBytes<Object> securityInfosInterpreted = fileCache.get(14);
                    blindedCAParameters
                            = eaccaCallbacks.getCAChallenge(securityInfosInterpreted == null ? null : securityInfosInterpreted.getRawBytes());
                } catch (final Throwable e) {
                    readingContext.handleException(new Exception(e), false);
                    logger.log(Level.INFO, "EAC-CA has failed, exception in callback.", e);
                    exceptionLogger.log(Level.WARNING, e);
                    verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                    return;
                }
                // The callback-supplied parameters come without an ephemeral private key, so the
                // CAResult stores null for it.
                skRA = null;
            } else { // or construct them from the security infos
                try {
                    final BlindedCAProtocol.CAParameters caParameters = BlindedCAProtocol.generateParameters(
                            securityInfos,
                            readerConfig.getEACCASymmetricCipherPreferredOrderOrder(),
                            readerConfig.getEACCAAgreementTypePreferredOrder());
                    blindedCAParameters = caParameters.getBlindedCAParameters();
                    skRA = caParameters.getEphemeralPrivateKey();
                } catch (final Exception e) {
                    readingContext.handleException(e, false);
                    logger.log(Level.INFO, "EAC-CA has failed, could not generate parameters.", e);
                    exceptionLogger.log(Level.WARNING, e);
                    verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                    return;
                }
            }
            // A callback may return null parameters, in which case CA is recorded as detected but
            // not run.
            if (blindedCAParameters == null) {
                verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
            } else {
                // execute the protocol
                try {
                    final ResponseAPDU responseAPDU = blindedCAProtocol.doBlindedCA(blindedCAParameters);
                    verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN,
                            new CAResult(blindedCAParameters.getKeyId(), blindedCAParameters.getEphemeralPublicKey(), skRA,
                                    blindedCAParameters.getOid(), responseAPDU));
                } catch (final Exception e) {
                    readingContext.handleException(e, false);
                    logger.log(Level.INFO, "EAC-CA has failed during protocol", e);
                    exceptionLogger.log(Level.WARNING, e);
                    // On protocol failure the parameters are still recorded, with a null response,
                    // so verification can see which key and OID were attempted.
                    verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN,
                            new CAResult(blindedCAParameters.getKeyId(), blindedCAParameters.getEphemeralPublicKey(), skRA,
                                    blindedCAParameters.getOid(), null));
                }
            }
        } else {
            logger.info("Not performing EAC-CA, not requested");
        }
    }

    /**
     * Execute Active Authentication and return the result.
     *
     * @param readingContext     The reading context.
     * @param aaConfig           The AA config.
     * @param challenge          The challenge to use.
     * @param verificationStatusBuilder The status builder to store the result in.
     * @param exceptionLogger    The exception logger.
     */
    private void executeActiveAuthentication(final ReadingContext readingContext, final AAConfig aaConfig, final byte[] challenge, final VerificationStatusBuilder verificationStatusBuilder, final ExceptionLogger exceptionLogger) {
        // The challenge is logged in hex before the null checks, so it appears even when AA cannot
        // run.
        logger.info("Execute AA, challenge = " + Hex.bytesToHexString(challenge));
        if (aaConfig == null) {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            logger.warning("Cannot execute AA with empty configuration");
            return;
        }
        final AbstractMRTDCardService service = readingContext.service;
        if (service == null) {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            logger.warning("Cannot execute AA with empty service");
            return;
        }
        final ActiveAuthenticationResult activeAuthenticationResult;
        try {
            // Only the raw response is stored. The signature check against the public key is left
            // to verification, so success here is recorded only as not checked.
            activeAuthenticationResult =
                    new ActiveAuthenticationResult(aaConfig,
                            challenge,
                            service.doAA(aaConfig.getPublicKey(),
                                    aaConfig.getDigestAlgorithm(),
                                    aaConfig.getSignatureAlgorithm(),
                                    challenge).getResponse());
        } catch (final Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            // A failed AA still records the config and challenge, with a null response, so
            // verification knows AA was attempted.
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, new ActiveAuthenticationResult(aaConfig, challenge, null));
            readingContext.handleException(e, false);
            return;
        }
        // the response is stored here and checked later, during verification
        verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, activeAuthenticationResult);
    }
}
