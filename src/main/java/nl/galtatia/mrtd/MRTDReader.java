package nl.galtatia.mrtd;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;

/**
 * Provides a read method to read e-MRTD documents.
 *
 * <p>The reader runs access control, reads the document files and performs
 * EAC-TA, EAC-CA and AA steps as configured, and verifies the read data.</p>
 */
public class MRTDReader {

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Used to store the context of the current operation.
     */
    private ReadingContext session;

    /**
     * Used to report and log non-fatal exceptions.
     */
    private final ExceptionLogger exceptionLogger;


    private final List<KeyStore> keyStores;
    private final Random random;
    private final MRTDVerifier verifier;
    private final FeatureDetector featureDetector;


    /**
     * Creates a new MRTD reader instance. Uses a SecureRandom as source of randomness and no key stores.
     *
     * @param verifier MRTD data verifier
     * @param logger   exception logger, {@code null} means a default logger
     */
    public MRTDReader(MRTDVerifier verifier, ExceptionLogger logger) {
        this(verifier, null, null, logger);
    }


    /**
     * Reuses the supplied session state only when it is a ReadingContext.SessionState made for an
     * equal access key. In every other case, including a null session, a new state bound to this
     * key is made, so a resumed read never carries state over from another key.
     */
    private ReadingContext.SessionState resolveReadContext(Serializable eaccaSession, AccessKeySpec accessKey) {
        ReadingContext.SessionState state;

        if (eaccaSession instanceof ReadingContext.SessionState) {
            state = (ReadingContext.SessionState) eaccaSession;

            if (!Objects.equals(accessKey, state.accessKey)) {
                state = null;
            }
        } else {
            state = null;
        }

        if (state == null) {
            state = new ReadingContext.SessionState();
            state.accessKey = accessKey;
        }
        return state;
    }


    /**
     * Executes an immediate cancel of an ongoing read-operation.
     */
    public synchronized void cancel() {
        // Only an ongoing read has a session, so the status changes only then. The verifier is
        // cancelled in every case.
        ReadingContext current = session;
        if (current != null) {
            // READING and FAILED_CAN_CONTINUE become STOP_REQUESTED, which the operation loop in
            // read checks after each step. INIT, FAILED_FATAL and STOP_REQUESTED are kept.
            current.readerStatus = ReaderStatus.nextStateAfterCancel(current.readerStatus);
        }

        verifier.cancel();
    }


    /**
     * Provides only the required parameters. No EAC-CA callbacks and no session state are passed.
     *
     * @deprecated Use {@link #read(CardService, AccessKeySpec, ReaderConfig, VerifierConfig, APDUListener, MRTDCallback, EACCACallbacks, Serializable)} instead.
     */
    @Deprecated
    public void read(CardService service,
                     AccessKeySpec accessControlKey,
                     ReaderConfig config,
                     VerifierConfig verificationConfig,
                     final APDUListener apduListener,
                     final MRTDCallback callback) {

        read(service, accessControlKey, config, verificationConfig, apduListener, callback, null, null);
    }


    /**
     * This constructor initializes the MRTD reader by using the provided data.
     *
     * @param verifier        MRTD data verifier
     * @param keyStores       certificate stores to find CVC and CSCA certificates, may be {@code null}
     * @param random          source of randomness, {@code null} means a new {@link SecureRandom}
     * @param exceptionLogger exception logger, {@code null} means a default logger
     */
    public MRTDReader(MRTDVerifier verifier, Collection<KeyStore> keyStores, Random random, ExceptionLogger exceptionLogger) {
        // A null logger, key store collection or random source is replaced by a default. The key
        // stores are copied into a new list, so later changes to the caller's collection are not
        // seen here.
        this.exceptionLogger = exceptionLogger != null ? exceptionLogger : new ExceptionLoggerAdapter();
        this.keyStores = keyStores == null ? null : new ArrayList<>(keyStores);
        this.random = random != null ? random : new SecureRandom();
        this.verifier = VerifierFactory.getVerifier(verifier);
        this.featureDetector = new FeatureDetector();
    }

    /**
     * Provides only the required parameters. No session state is passed.
     *
     * @deprecated Use {@link #read(CardService, AccessKeySpec, ReaderConfig, VerifierConfig, APDUListener, MRTDCallback, EACCACallbacks, Serializable)} instead.
     */
    @Deprecated
    public void read(CardService service,
                     AccessKeySpec accessControlKey,
                     ReaderConfig config,
                     VerifierConfig verificationConfig,
                     final APDUListener apduListener,
                     final MRTDCallback callback,
                     EACCACallbacks eaccaCallbacks) {

        read(service, accessControlKey, config, verificationConfig, apduListener, callback, eaccaCallbacks, null);
    }


    /**
     * <p>Starts the read operation.</p>
     *
     * <p>Unexpected errors are handled by this reader and reported via the
     * last call to {@code MRTDCallback#onDocumentFinished}.</p>
     *
     * @param service            card service
     * @param accessKey          access key to use for the BAC and PACE phase
     * @param config             error handling and read parameters configuration
     * @param verificationConfig verification parameters configuration
     * @param apduListener       a listener for incoming and outgoing APDUs
     * @param callback           a callback by which this reader reports the read results
     * @param eacCallbacks       EAC-CA callbacks, may be null
     * @param eaccaSession       the existing session to use or resume, null indicates a new session
     */
    @SuppressWarnings("deprecation")
    public void read(CardService service,
                     AccessKeySpec accessKey,
                     ReaderConfig config,
                     VerifierConfig verificationConfig,
                     final APDUListener apduListener,
                     final MRTDCallback callback,
                     EACCACallbacks eacCallbacks,
                     Serializable eaccaSession) {

        // One read at a time per instance. The session is set below and cleared only in the
        // finally block of this method.
        if (session != null) {
            throw new IllegalStateException("Cannot start a new read while read is in progress");
        }

        // The checks come before the session is made, so a rejected call leaves this reader idle
        // and able to start another read.
        if (config == null || verificationConfig == null) {
            throw new IllegalArgumentException("Cannot read when config not set");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Cannot read when callback not set");
        }

        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");

        // Ensure proper card service
        AbstractMRTDCardService cardService = CardServiceUtil.getService(service, config);

        // Collect required information
        ReadingContext.SessionState sessionState = resolveReadContext(eaccaSession, accessKey);
        // The session is made before the try block because the finally block reads its builders
        // and callback.
        session = createReadSession(
                cardService,
                apduListener,
                callback,
                sessionState
        );

        DocumentType documentType = config.getDocumentType();

        // Define document operations.
        List<FileOperation> operations = Arrays.asList(
                new AccessControlHandler(config, accessKey, verifier),
                new DocumentIndexReader(documentType),
                new Dg14Reader(documentType, config, eacCallbacks),
                new EacVerificationStep(documentType, config, accessKey, keyStores, featureDetector),
                new DataGroupReader(documentType, config, featureDetector),
                new AaEaccaVerificationStep(documentType, config, verificationConfig, verifier, eacCallbacks, featureDetector, random)
        );

        try {
            // The collector pushed here receives every APDU exchanged during the read through the
            // listener added in createReadSession. It is popped in finally to build the extended
            // status.
            session.statusBuilderStack.push(new ReaderStatusCollector());
            session.callback.onDocumentStart(documentType);

            // Execute all document operations
            for (FileOperation operation : operations) {
                operation.execute(session);

                // Stops after the current operation once the status is FAILED_FATAL or
                // STOP_REQUESTED. A cancel from another thread has its effect here, never in the
                // middle of an operation.
                if (session.readerStatus.shouldStopReading()) {
                    break;
                }
            }
        } catch (Exception e) {
            // Catch-all: any unexpected exception ends the read as fatal.
            session.handleException(e, false);
            // If handleException already set FAILED_FATAL, its reason is kept and the exception is
            // not logged a second time.
            if (session.readerStatus != ReaderStatus.FAILED_FATAL) {
                session.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                logger.log(Level.WARNING, "Unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        } finally {
            // Collect status information
            AccessControlStatus accessControlStatus = session.accessControlBuilder.build();
            VerificationStatus verificationStatus = session.verificationBuilder.build();
            // Pops the collector pushed at the start, so the stack is empty again when the read
            // ends.
            ExtendedReaderStatus extendedReaderStatus = session.statusBuilderStack.pop()
                    .setReaderStatus(session.readerStatus)
                    .build();
            Serializable callbackSessionState;

            // Only provide the session state when reading is indeed stopped
            if (extendedReaderStatus.getReaderStatus() != ReaderStatus.READING) {
                callbackSessionState = session.sessionState;
            } else {
                callbackSessionState = null;
            }

            // This call is made on every path, success or exception, so the callback always
            // receives exactly one finish report per read.
            session.callback.onDocumentFinished(
                    documentType,
                    session.fileCache,
                    accessControlStatus,
                    verificationStatus,
                    extendedReaderStatus,
                    callbackSessionState
            );
            // Clearing the session lets the next read call pass the in-progress check.
            synchronized (this) {
                session = null; // Drop the finished session.
            }
        }
    }


    private ReadingContext createReadSession(AbstractMRTDCardService cardService, APDUListener apduListener, MRTDCallback callback, ReadingContext.SessionState sessionState) {
        Stack<ReaderStatusCollector> statusBuilderStack = new Stack<>();

        // The caller's listener is added before the status listener. A null listener is passed on
        // to the card service unchanged.
        cardService.addAPDUListener(apduListener);
        cardService.addAPDUListener(createApduListener(statusBuilderStack));

        return new ReadingContext(statusBuilderStack, cardService, callback, exceptionLogger, sessionState);
    }


    private APDUListener createApduListener(final Stack<ReaderStatusCollector> statusBuilderStack) {
        return new APDUListener() {
            @Override
            public void exchangedAPDU(APDUEvent event) {
                // Every collector on the stack receives the event, so a nested collector and the
                // outer one both record the same APDU.
                for (ReaderStatusCollector statusBuilder : statusBuilderStack) {
                    statusBuilder.addEvent(event);
                }
            }
        };
    }
}
