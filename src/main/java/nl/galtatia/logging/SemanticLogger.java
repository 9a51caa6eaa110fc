/*
 * Records what happens while an identity document is read (VIZ image captures, NFC chip traffic,
 * data groups, device and library details, exceptions) into two parallel structures: the analytics
 * LogMessage and the model ReadIDSession. Most public log methods call beforeChange, change one or
 * both structures, then call afterChange in a finally block, so a subclass can swap or rework the
 * LogMessage around every change. The getInit* helpers create each nested section the first time
 * it is needed. Projector objects turn model and chip-file objects into analytics data types.
 * Exceptions raised while logging are caught, written to a java.util.logging Logger and stored as
 * exception items instead of reaching the caller.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.API;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.DocumentMetadata;
import nl.galtatia.logging.data.ExceptionLogItem;
import nl.galtatia.logging.data.Features;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.MRTDConfigurationPreferences;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.QualityCriteria;
import nl.galtatia.logging.data.VIZ;
import nl.galtatia.logging.data.VIZCapture;
import nl.galtatia.logging.data.VIZCaptureRequest;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.logging.data.VIZCaptureTrace;
import nl.galtatia.logging.data.api.Metadata;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCAttempt;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

/**
 * Every Loggable method returns this so calls can be chained. Most of them catch every Exception
 * and record it instead of throwing, so a failing projection never stops the document read that is
 * being logged.
 */
public class SemanticLogger implements Loggable {

  private static final String UNKNOWN_METHOD = "unknown method";
  private static final String UNKNOWN_VIZ_KIND = "Unknown VIZ kind";
  private static final String UNKNOWN_PHASE = "Unknown Reader phase in logging.";
  private static final String NULL_PHASE = "readerPhase is null";
  /**
   * Prefix for the messages passed to checkNonNegative, for example "Phase DOCUMENT. Received: %s
   * ".
   */
  private static final String PHASE = "Phase ";

  /**
   * Model-side session data. It may stay null. log(Level, String, Throwable) and
   * log(ExceptionLogItem) add exceptions to it only when it exists, while getInitReadIDSession
   * creates one on demand.
   */
  private ReadIDSession readIDSession;
  /**
   * Fixed at INFO and only reported by getLogLevel; isLoggable asks the Logger instead of this
   * field.
   */
  private final Level logLevel = Level.INFO;
  /**
   * Analytics-side message. It is null until a getInit* call or a constructor argument supplies
   * it, and the beforeChange and afterChange hooks may replace it with the object they return.
   */
  private LogMessage logMessage;
  /**
   * Set by the constructor to the Logger named after this class, so it is never null unless a
   * subclass bypasses setLogger.
   */
  private Logger logger;
  private final ProjectionSupport projectionSupport;
  private final MiscProjector miscProjector;
  private final ICAODataGroupsProjector icaoDataGroupsProjector;
  private final EDLDataGroupsProjector edlDataGroupsProjector;
  private final AccessControlProjector accessControlprojector;
  private final VerificationProjector verificationProjector;
  private final VIZProjector vizProjector;

  /**
   * Delegates to the public constructor with a null message, so this gets the default projectors
   * and starts with no session.
   */
  protected SemanticLogger() {
    this(null);
  }

  /**
   * Converts each model chip type through miscProjector and drops those with no analytics
   * counterpart, keeping the input order. For example, three inputs of which one has no mapping
   * give a list of two.
   */
  private List<nl.galtatia.logging.data.ChipType> fromModelChipTypes(final nl.galtatia.mrtd.model.ChipType[] chipTypes) {
    List<nl.galtatia.logging.data.ChipType> ret = new ArrayList<>();
    for (nl.galtatia.mrtd.model.ChipType chipType : chipTypes) {
      Optional<nl.galtatia.logging.data.ChipType> converted = this.miscProjector.fromChipType(chipType);
      if (converted.isPresent()) {
        ret.add(converted.get());
      }
    }
    return ret;
  }

  /**
   * getInitLogMessage guarantees that logMessage is non-null, so the field can be written directly
   * when the list is missing.
   */
  private List<ExceptionLogItem> getInitExceptionLogItems() {
    List<ExceptionLogItem> exceptionLogItems = getInitLogMessage().getExceptionLogItems();
    if (exceptionLogItems == null) {
      exceptionLogItems = new ArrayList<ExceptionLogItem>();
      logMessage.setExceptionLogItems(exceptionLogItems);
    }
    return exceptionLogItems;
  }

  /**
   * The first call creates the session with a random UUID string as its id, and later calls return
   * that same session. getReadIDSession, by contrast, returns the field without creating anything.
   */
  private ReadIDSession getInitReadIDSession() {
    if (readIDSession == null) {
      readIDSession = new ReadIDSession();
      String sessionId = UUID.randomUUID().toString();
      readIDSession.setSessionId(sessionId);
    }
    return readIDSession;
  }

  /**
   * Makes sure the analytics NFC section and its per-phase counts exist, then returns the live
   * list for the phase so the caller can append to it or change it.
   */
  private List<NFCCommunicationStatusCodeCount> nfcCommunicationStatusCodeCountsOfPhase(
      final NFCReaderPhase readerPhase) {
    NFCCommunicationStatusCodeCounts statusCodeCounts = getInitNFCCommunicationStatusCodeCounts();
    return selectStatusCodeCountsOfPhase(readerPhase, statusCodeCounts);
  }

  /**
   * Picks the analytics list that belongs to the phase. A null phase makes the switch itself throw
   * NullPointerException, so callers check for null first. The default branch is reached only by a
   * phase constant that has no case here.
   */
  private List<NFCCommunicationStatusCodeCount> selectStatusCodeCountsOfPhase(
      final NFCReaderPhase readerPhase,
      final NFCCommunicationStatusCodeCounts statusCodeCounts) {
    final List<NFCCommunicationStatusCodeCount> ret;
    switch (readerPhase) {
      case LDS_BUFFERING:
        ret = statusCodeCounts.getLdsBuffering();
        break;
      case DOCUMENT:
        ret = statusCodeCounts.getDocument();
        break;
      case ACCESS_CONTROL:
        ret = statusCodeCounts.getAccessControl();
        break;
      case VERIFICATION:
        ret = statusCodeCounts.getVerification();
        break;
      default:
        throw new IllegalStateException(UNKNOWN_PHASE);
    }
    return ret;
  }

  /**
   * Same phase selection as selectStatusCodeCountsOfPhase, but over the model-side counts, so that
   * both structures are updated for the same phase.
   */
  private List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> selectStatusCodeCountsOfPhaseModel(
      final NFCReaderPhase readerPhase,
      final nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts statusCodeCounts) {
    final List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> ret;
    switch (readerPhase) {
      case LDS_BUFFERING:
        ret = statusCodeCounts.getLdsBuffering();
        break;
      case DOCUMENT:
        ret = statusCodeCounts.getDocument();
        break;
      case ACCESS_CONTROL:
        ret = statusCodeCounts.getAccessControl();
        break;
      case VERIFICATION:
        ret = statusCodeCounts.getVerification();
        break;
      default:
        throw new IllegalStateException(UNKNOWN_PHASE);
    }
    return ret;
  }

  /**
   * Does nothing for a null image type. It creates the capture request if it is absent and sets
   * only its fast-capture flag, leaving the other request fields as they were.
   */
  private void setVIZFastCaptureMode(final ImageType imageType, final boolean fastCaptureMode) {
    if (imageType != null) {
      VIZCapture vizCapture = getInitVizCapture(imageType);
      VIZCaptureRequest request = vizCapture.getRequest();
      if (request == null) {
        request = new VIZCaptureRequest();
        vizCapture.setRequest(request);
      }
      request.setFastCaptureMode(fastCaptureMode);
    }
  }

  /**
   * The result is whatever compareStrings returns for the pair, converted with toBoolean. Any
   * handling of nulls lives in ProjectionSupport.
   */
  @Override
  public Boolean equalsUnlessNull(final String str1, final String str2) {
    return projectionSupport.compareStrings(str1, str2).toBoolean();
  }

  /**
   * Initialize the API section of the readidanalytics log message.
   *
   * @return The API data.
   */
  API getInitAPI() {
    // Like the other analytics getInit* helpers, this creates the log message first, then the
    // section if it is missing, and stores it back so later calls return the same object.
    API api = getInitLogMessage().getApi();
    if (api == null) {
      api = new API();
      logMessage.setApi(api);
    }
    return api;
  }

  /**
   * getInitAPI is called again on the write path. It returns the API already created by the first
   * call, so the new Metadata lands in the same object.
   */
  Metadata getInitAPIMetadata() {
    Metadata metadata = getInitAPI().getMetadata();
    if (metadata == null) {
      metadata = new Metadata();
      getInitAPI().setMetadata(metadata);
    }
    return metadata;
  }

  /**
   * getInitAPIModel has already created the session and its API, so getReadIDSession().getApi() is
   * non-null when the new Metadata is attached.
   */
  nl.galtatia.mrtd.model.api.Metadata getInitAPIMetadataModel() {
    nl.galtatia.mrtd.model.api.Metadata metadata =
        getInitAPIModel().getMetadata();
    if (metadata == null) {
      metadata = new nl.galtatia.mrtd.model.api.Metadata();
      getReadIDSession().getApi().setMetadata(metadata);
    }
    return metadata;
  }

  /**
   * Creates the ReadIDSession too, if none exists yet, so calling this also gives the session a
   * generated id.
   */
  nl.galtatia.mrtd.model.API getInitAPIModel() {
    nl.galtatia.mrtd.model.API api =
        getInitReadIDSession().getApi();
    if (api == null) {
      api = new nl.galtatia.mrtd.model.API();
      getReadIDSession().setApi(api);
    }
    return api;
  }

  /**
   * getInitViz has already created the message and its VIZ section, so getLogMessage().getViz()
   * cannot be null when the back capture is stored.
   */
  public VIZCapture getInitBackVizCapture() {
    VIZCapture back = getInitViz().getBack();
    if (back == null) {
      back = new VIZCapture();
      getLogMessage().getViz().setBack(back);
    }
    return back;
  }

  /**
   * Model-side twin of getInitBackVizCapture. getInitVizModel creates the session and its VIZ, so
   * the chained setter call is safe from nulls.
   */
  public nl.galtatia.mrtd.model.VIZCapture getInitBackVizCaptureModel() {
    nl.galtatia.mrtd.model.VIZCapture back = getInitVizModel().getBack();
    if (back == null) {
      back = new nl.galtatia.mrtd.model.VIZCapture();
      getReadIDSession().getViz().setBack(back);
    }
    return back;
  }

  /**
   * The result hangs under the back capture, so this creates the message, VIZ, back capture and
   * result as needed, in that order.
   */
  public VIZCaptureResult getInitBackVizCaptureResult() {
    VIZCapture vizCapture = getInitBackVizCapture();
    VIZCaptureResult vizCaptureResult = vizCapture.getResult();
    if (vizCaptureResult == null) {
      vizCaptureResult = new VIZCaptureResult();
      getLogMessage().getViz().getBack().setResult(vizCaptureResult);
    }
    return vizCaptureResult;
  }

  /**
   * Shared by chip type, chip-read, access-control and verification logging, which all write into
   * this one Chip object.
   */
  public Chip getInitChip() {
    Chip chip = getInitLogMessage().getChip();
    if (chip == null) {
      chip = new Chip();
      getLogMessage().setChip(chip);
    }
    return chip;
  }

  public VIZCapture getInitCustomVizCapture() {
    VIZCapture custom = getInitViz().getCustom();
    if (custom == null) {
      custom = new VIZCapture();
      getLogMessage().getViz().setCustom(custom);
    }
    return custom;
  }

  public nl.galtatia.mrtd.model.VIZCapture getInitCustomVizCaptureModel() {
    nl.galtatia.mrtd.model.VIZCapture custom = getInitVizModel().getCustom();
    if (custom == null) {
      custom = new nl.galtatia.mrtd.model.VIZCapture();
      getReadIDSession().getViz().setCustom(custom);
    }
    return custom;
  }

  /**
   * Same lazy chain as the front and back variants, ending at the custom capture's result.
   */
  public VIZCaptureResult getInitCustomVizCaptureResult() {
    VIZCapture vizCapture = getInitCustomVizCapture();
    VIZCaptureResult vizCaptureResult = vizCapture.getResult();
    if (vizCaptureResult == null) {
      vizCaptureResult = new VIZCaptureResult();
      getLogMessage().getViz().getCustom().setResult(vizCaptureResult);
    }
    return vizCaptureResult;
  }

  /**
   * Goes through getInitDocument so the Document section exists before DG1 is attached.
   * log(DG1File, ImageType, String) then fills this object in place.
   */
  public ICAODG1 getInitDg1() {
    ICAODG1 dg1 = getInitDocument().getDg1();
    if (dg1 == null) {
      dg1 = new ICAODG1();
      getLogMessage().getDocument().setDg1(dg1);
    }
    return dg1;
  }

  Document getInitDocument() {
    Document document = getInitLogMessage().getDocument();
    if (document == null) {
      document = new Document();
      getLogMessage().setDocument(document);
    }
    return document;
  }

  DocumentMetadata getInitDocumentMetadata() {
    DocumentMetadata documentMetadata = getInitLogMessage().getDocumentMetadata();
    if (documentMetadata == null) {
      documentMetadata = new DocumentMetadata();
      getLogMessage().setDocumentMetadata(documentMetadata);
    }
    return documentMetadata;
  }

  /**
   * Model-side metadata, created inside a session that is itself created if needed. The metadata
   * loggers write here first and then to the analytics metadata.
   */
  nl.galtatia.mrtd.model.DocumentMetadata getInitDocumentMetadataModel() {
    nl.galtatia.mrtd.model.DocumentMetadata documentMetadata = getInitReadIDSession()
        .getDocumentMetadata();
    if (documentMetadata == null) {
      documentMetadata = new nl.galtatia.mrtd.model.DocumentMetadata();
      getInitReadIDSession().setDocumentMetadata(documentMetadata);
    }
    return documentMetadata;
  }

  public VIZCapture getInitFrontVizCapture() {
    VIZCapture front = getInitViz().getFront();
    if (front == null) {
      front = new VIZCapture();
      getLogMessage().getViz().setFront(front);
    }
    return front;
  }

  public nl.galtatia.mrtd.model.VIZCapture getInitFrontVizCaptureModel() {
    nl.galtatia.mrtd.model.VIZCapture front = getInitVizModel().getFront();
    if (front == null) {
      front = new nl.galtatia.mrtd.model.VIZCapture();
      getReadIDSession().getViz().setFront(front);
    }
    return front;
  }

  /**
   * Creates, in order and only where missing, the message, VIZ, front capture and its result.
   */
  public VIZCaptureResult getInitFrontVizCaptureResult() {
    VIZCapture vizCapture = getInitFrontVizCapture();
    VIZCaptureResult vizCaptureResult = vizCapture.getResult();
    if (vizCaptureResult == null) {
      vizCaptureResult = new VIZCaptureResult();
      getLogMessage().getViz().getFront().setResult(vizCaptureResult);
    }
    return vizCaptureResult;
  }

  Lib getInitLib() {
    Lib lib = getInitLogMessage().getLib();
    if (lib == null) {
      lib = new Lib();
      getLogMessage().setLib(lib);
    }
    return lib;
  }

  nl.galtatia.mrtd.model.Lib getInitLibModel() {
    nl.galtatia.mrtd.model.Lib lib = getInitReadIDSession().getLib();
    if (lib == null) {
      lib = new nl.galtatia.mrtd.model.Lib();
      getInitReadIDSession().setLib(lib);
    }
    return lib;
  }

  /**
   * Initialize the log message.
   *
   * @return the log message, never null.
   */
  LogMessage getInitLogMessage() {
    if (logMessage == null) {
      logMessage = new LogMessage();
    }
    return logMessage;
  }

  /**
   * The preferences live inside the Lib section, so getInitLib runs first and may create Lib as
   * well.
   */
  MRTDConfigurationPreferences getInitMRTDConfigurationPreferences() {
    Lib lib = getInitLib();
    MRTDConfigurationPreferences mrtdConfigurationPreferences =
        lib.getMRTDConfigurationPreferences();
    if (mrtdConfigurationPreferences == null) {
      mrtdConfigurationPreferences = new MRTDConfigurationPreferences();
      lib.setMRTDConfigurationPreferences(mrtdConfigurationPreferences);
    }
    return mrtdConfigurationPreferences;
  }

  /**
   * Model-side twin of getInitMRTDConfigurationPreferences, nested inside the session's Lib.
   */
  nl.galtatia.mrtd.model.MRTDConfigurationPreferences getInitMRTDConfigurationPreferencesModel() {
    nl.galtatia.mrtd.model.Lib lib = getInitLibModel();
    nl.galtatia.mrtd.model.MRTDConfigurationPreferences mrtdConfigurationPreferences =
        lib.getMRTDConfigurationPreferences();
    if (mrtdConfigurationPreferences == null) {
      mrtdConfigurationPreferences = new nl.galtatia.mrtd.model.MRTDConfigurationPreferences();
      lib.setMRTDConfigurationPreferences(mrtdConfigurationPreferences);
    }
    return mrtdConfigurationPreferences;
  }

  /**
   * Unlike getInitNFCModel, this does not create the performance-metrics container. The NFC
   * performance log method creates that on the analytics side itself.
   */
  NFC getInitNFC() {
    NFC nfc = getInitLogMessage().getNFC();
    if (nfc == null) {
      nfc = new NFC();
      getLogMessage().setNFC(nfc);
    }
    return nfc;
  }

  /**
   * miscProjector returns the counts container held by the NFC section, creating it if needed. The
   * per-phase lists are read from this container.
   */
  NFCCommunicationStatusCodeCounts getInitNFCCommunicationStatusCodeCounts() {
    return this.miscProjector.getOrCreateCommunicationStatusCodeCounts(getInitNFC());
  }

  /**
   * Besides creating the NFC section, this always makes sure the performance-metrics container
   * exists. log(NFCReaderPhase, ...) relies on that when it writes a phase metric into the model.
   */
  nl.galtatia.mrtd.model.NFC getInitNFCModel() {
    nl.galtatia.mrtd.model.NFC nfc = getInitReadIDSession().getNFC();
    if (nfc == null) {
      nfc = new nl.galtatia.mrtd.model.NFC();
      getReadIDSession().setNFC(nfc);
    }
    if (nfc.getNfcPerformanceMetrics() == null) {
      nfc.setNfcPerformanceMetrics(new NFCPerformanceMetrics());
    }
    return nfc;
  }

  /**
   * Model-side counterpart of getInitNFCCommunicationStatusCodeCounts, going through
   * getInitNFCModel so the session and its NFC exist.
   */
  nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts getInitNFCModelCommunicationStatusCodeCounts() {
    return this.miscProjector.getOrCreateSourceCommunicationStatusCodeCounts(getInitNFCModel());
  }

  /**
   * Returns null for a null type instead of throwing. For a known type it creates the capture and
   * its result as needed.
   */
  final VIZCaptureResult getInitVIZCaptureResult(final ImageType imageType) {
    if (imageType == null) {
      return null;
    }
    VIZCaptureResult vizCaptureResult;
    switch (imageType) {
      case FRONT:
        vizCaptureResult = getInitFrontVizCaptureResult();
        break;
      case BACK:
        vizCaptureResult = getInitBackVizCaptureResult();
        break;
      case CUSTOM:
        vizCaptureResult = getInitCustomVizCaptureResult();
        break;
      default:
        throw new IllegalStateException(UNKNOWN_VIZ_KIND);
    }
    return vizCaptureResult;
  }

  /**
   * Initialize the viz data.
   */
  public VIZ getInitViz() {
    VIZ viz = getInitLogMessage().getViz();
    if (viz == null) {
      viz = new VIZ();
      getLogMessage().setViz(viz);
    }
    return viz;
  }

  /**
   * Null type gives null. The callers setVIZFastCaptureMode and log(ImageType, VIZCaptureTrace)
   * check for null before calling, while projectImage checks the type itself.
   */
  final VIZCapture getInitVizCapture(final ImageType imageType) {
    if (imageType == null) {
      return null;
    }
    VIZCapture vizCapture;
    switch (imageType) {
      case FRONT:
        vizCapture = getInitFrontVizCapture();
        break;
      case BACK:
        vizCapture = getInitBackVizCapture();
        break;
      case CUSTOM:
        vizCapture = getInitCustomVizCapture();
        break;
      default:
        throw new IllegalStateException(UNKNOWN_VIZ_KIND);
    }
    return vizCapture;
  }

  /**
   * The first call stores a VIZImages built with all three constructor arguments null. logFront,
   * logBack and logCustom then set one image each.
   */
  public VIZImages getInitVizImages() {
    VIZImages vizImages = getInitReadIDSession().getVIZImages();
    if (vizImages == null) {
      vizImages = new VIZImages(null, null, null);
      getReadIDSession().setVIZImages(vizImages);
    }
    return vizImages;
  }

  /**
   * Model-side VIZ, created inside the session. logFront, logBack and logCustom store their
   * capture here directly.
   */
  public nl.galtatia.mrtd.model.VIZ getInitVizModel() {
    nl.galtatia.mrtd.model.VIZ viz = getInitReadIDSession().getViz();
    if (viz == null) {
      viz = new nl.galtatia.mrtd.model.VIZ();
      getInitReadIDSession().setViz(viz);
    }
    return viz;
  }

  /**
   * Get the configured log level.
   *
   * @see java.util.logging.Logger#isLoggable(java.util.logging.Level)
   *
   * @return the level that is loggable, can't be null
   */
  public Level getLogLevel() {
    return logLevel;
  }

  /**
   * May return null until a constructor argument, setLogMessage or a getInit* call has supplied
   * the message.
   */
  public LogMessage getLogMessage() {
    return logMessage;
  }

  ReadIDSession getReadIDSession() {
    return readIDSession;
  }

  @Override
  public boolean isLoggable(final Level level) {
    if (level == null) {
      return false;
    }
    return logger.isLoggable(level);
  }

  @Override
  public boolean isNullOrEmpty(final String input) {
    return projectionSupport.isEmptyString(input);
  }

  @Override
  public Loggable log(final AccessControlStatus accessControlStatus) {
    if (accessControlStatus == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      accessControlprojector.convertStatus(accessControlStatus, getInitChip().getAccessControlStatus());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(AccessControlStatus)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logBack(final nl.galtatia.mrtd.model.VIZCapture vizCapture,
      final VIZImage vizImage, final boolean fastCaptureMode) {
    if (vizCapture == null) {
      return this;
    }
    try {
      beforeChange();
      nl.galtatia.mrtd.model.VIZ viz = getInitVizModel();
      viz.setBack(vizCapture);
      VIZImages vizImages = getInitVizImages();
      vizImages.setBackVizImage(vizImage);
      projectImage(ImageType.BACK, vizCapture, vizImage);
      setVIZFastCaptureMode(ImageType.BACK, fastCaptureMode);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logBack(VIZCapture, mrz)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logChipRead(final boolean chipRead) {
    try {
      beforeChange();
      getInitChip().setChipRead(chipRead);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception logChipRead(boolean)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logCustom(final nl.galtatia.mrtd.model.VIZCapture vizCapture,
      final VIZImage vizImage, final boolean fastCaptureMode) {
    if (vizCapture == null) {
      return this;
    }
    try {
      beforeChange();
      nl.galtatia.mrtd.model.VIZ viz = getInitVizModel();
      viz.setCustom(vizCapture);
      VIZImages vizImages = getInitVizImages();
      vizImages.setCustomVizImage(vizImage);
      projectImage(ImageType.CUSTOM, vizCapture, vizImage);
      setVIZFastCaptureMode(ImageType.CUSTOM, fastCaptureMode);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logCustom(VIZCapture, mrz)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logDocumentMetaDataCreationTimestamp(final Long timestamp) {
    try {
      beforeChange();
      getInitDocumentMetadataModel().setCreationTimestamp(timestamp);
      DocumentMetadata initDocumentMetadata = getInitDocumentMetadata();
      initDocumentMetadata.setCreationTimestamp(timestamp);
      return this;
    } catch (Exception e) {
      log(Level.SEVERE, "public Loggable logDocumentMetaDataCreationTimestamp(Long timestamp)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logDocumentMetaDataSource(final nl.galtatia.mrtd.model.DocumentMetadata.Source source) {
    try {
      beforeChange();
      getInitDocumentMetadataModel().setSource(source);
      DocumentMetadata initDocumentMetadata = getInitDocumentMetadata();
      String sourceString = projectionSupport.toName(source);
      initDocumentMetadata.setSource(sourceString);
      return this;
    } catch (Exception e) {
      log(Level.SEVERE,
          "public Loggable logDocumentMetaDataSource(nl.galtatia.mrtd.model.DocumentMetadata.Source source)",
          e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logExceptions(final Collection<nl.galtatia.mrtd.model.ExceptionLogItem> exceptionLogItems) {
    if (exceptionLogItems != null && !exceptionLogItems.isEmpty()) {
      for (nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem : exceptionLogItems) {
        log(exceptionLogItem);
      }
    }
    return this;
  }

  @Override
  public Loggable logFront(final nl.galtatia.mrtd.model.VIZCapture vizCapture,
      final VIZImage vizImage, final boolean fastCaptureMode) {
    if (vizCapture == null) {
      return this;
    }
    try {
      beforeChange();
      nl.galtatia.mrtd.model.VIZ viz = getInitVizModel();
      viz.setFront(vizCapture);
      VIZImages vizImages = getInitVizImages();
      vizImages.setFrontVizImage(vizImage);
      projectImage(ImageType.FRONT, vizCapture, vizImage);
      setVIZFastCaptureMode(ImageType.FRONT, fastCaptureMode);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logFront(VIZCapture, mrz)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  void logModel(final APICallSelector apiCallSelector,
      final nl.galtatia.mrtd.model.api.APICall apiCall) {
    if (apiCallSelector == null) {
      return;
    }
    try {
      switch (apiCallSelector) {
        case METADATA_GET_DOCUMENT_INFO:
          getInitAPIMetadataModel().setGetDocumentInfo(apiCall);
          break;
        case METADATA_GET_DEVICE_INFO:
          getInitAPIMetadataModel().setGetDeviceInfo(apiCall);
          break;
        default:
          throw new IllegalStateException(UNKNOWN_METHOD);
      }
    } catch (Exception e) {
      log(Level.SEVERE,
          "void logModel(final APICallSelector apiCallSelector, final nl.galtatia.mrtd.model.api.APICall apiCall)",
          e);
    }
  }

  @Override
  public Loggable logNFCAttempt(final MRTDConfiguration.AccessControlPriority accessControlPriority,
      final Boolean extendedLengthEnabled, final Long timestamp,
      final Integer resumeAttempts) {
    beforeChange();
    logNFCModelAttempt(accessControlPriority, extendedLengthEnabled, timestamp);
    logNFCReadIDAnalyticsAttempt(accessControlPriority, extendedLengthEnabled, timestamp, resumeAttempts);
    afterChange();
    return this;
  }

  @Override
  public Loggable logNFCBatteryStatus(boolean batterySavingMode, float batteryLevel) {
    try {
      beforeChange();
      NFC nfc = getInitNFC();
      nfc.setBatterySavingOrLowPowerMode(batterySavingMode);
      nfc.setBatteryLevel(batteryLevel);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCBatteryStatus(boolean, float)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCCommunicationStatusCode(
      final NFCReaderPhase readerPhase, final int statusCode, final int count) {
    try {
      if (readerPhase == null) {
        return log(Level.SEVERE, new NullPointerException(NULL_PHASE));
      }
      if (statusCode < 0) {
        return log(Level.SEVERE,
            new IllegalArgumentException(String.format("statuscode is negative: %d", statusCode)));
      }
      if (count < 1) {
        return log(Level.SEVERE,
            new IllegalArgumentException(String.format("count is negative: %d", count)));
      }
      if (statusCode > 0xFFFF) {
        return log(Level.SEVERE,
            new IllegalArgumentException(String.format("statusCode is >65535:  %d", statusCode)));
      }
      // The range checks above ensure at most four hex digits, so padding only ever adds leading
      // zeros.
      String sw = projectionSupport.padLeft(Integer.toHexString(statusCode).toUpperCase(), 4, '0');
      beforeChange();
      List<NFCCommunicationStatusCodeCount> statusCodeCounts = nfcCommunicationStatusCodeCountsOfPhase(
          readerPhase);
      List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> statusCodeCountsModel =
          nfcModelCommunicationStatusCodeCountsOfPhase(readerPhase);
      // The analytics and model lists are changed in the same branch each time, so both keep the
      // same run-length sequence.
      if (statusCodeCounts.isEmpty()) {
        statusCodeCounts.add(NFCCommunicationStatusCodeCount.of(sw, count));
        statusCodeCountsModel.add(nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(sw, count));
      } else {
        NFCCommunicationStatusCodeCount lastStatusCodeCount = statusCodeCounts.get(
            statusCodeCounts.size() - 1);
        nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount lastStatusCodeCountModel =
            statusCodeCountsModel.get(statusCodeCounts.size() - 1);
        if (!lastStatusCodeCount.getStatusCode().equals(sw)) {
          statusCodeCounts.add(NFCCommunicationStatusCodeCount.of(sw, count));
          statusCodeCountsModel.add(nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(sw, count));
        } else {
          lastStatusCodeCount.setCount(lastStatusCodeCount.getCount() + count);
          lastStatusCodeCountModel.setCount(lastStatusCodeCountModel.getCount() + count);
        }
      }
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCCommunicationStatusCode(NFCReaderPhase,int, int)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCFindTime(final long nfcFindTime) {
    try {
      beforeChange();
      getInitNFC().setFindTime(nfcFindTime);
      getInitNFCModel().setFindTime(nfcFindTime);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCFindTime(long)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  void logNFCModelAttempt(
      final MRTDConfiguration.AccessControlPriority accessControlPriority,
      final Boolean extendedLengthEnabled,
      final Long timestamp) {
    try {
      NFCAttempt attempt = NFCAttempt.of(
          accessControlPriority,
          extendedLengthEnabled,
          timestamp);
      getInitNFCModel().getAttempts().add(attempt);
    } catch (Exception e) {
      log(
          Level.SEVERE,
          "logNFCModelAttempt(final String accessControlPriority, final Boolean extendedLengthEnabled, final Long timestamp)",
          e);
    }
  }

  void logNFCReadIDAnalyticsAttempt(
      final MRTDConfiguration.AccessControlPriority accessControlPriority,
      final Boolean extendedLengthEnabled,
      final Long timestamp,
      final Integer resumeAttempts) {
    try {
      String accessControlPriorityName = projectionSupport.toName(accessControlPriority);
      nl.galtatia.logging.data.NFCAttempt nfcAttempt = nl.galtatia.logging.data.NFCAttempt.of(
          accessControlPriorityName,
          extendedLengthEnabled,
          timestamp,
          resumeAttempts);
      NFC initNFC = getInitNFC();
      initNFC.setResumeAttempts(resumeAttempts);
      initNFC.getAttempts().add(nfcAttempt);
    } catch (Exception e) {
      log(
          Level.SEVERE,
          "void logNFCReadIDAnalyticsAttempt(final nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority accessControlPriority, final Boolean extendedLengthEnabled, final Long timestamp)",
          e);
    }
  }

  @Override
  public Loggable logNFCReadTime(final long nfcReadTime) {
    try {
      beforeChange();
      getInitNFC().setReadTime(nfcReadTime);
      getInitNFCModel().setReadTime(nfcReadTime);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCReadTime(long)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCServiceAbnormalPatternDetected(final boolean nfcServiceAbnormalPatternDetected) {
    try {
      beforeChange();
      getInitNFC().setNfcServiceAbnormalPatternDetected(nfcServiceAbnormalPatternDetected);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCServiceAbnormalPatternDetected(boolean)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCTagInfo(final List<String> tagTechnologyList, final boolean nfcTypeA, final boolean nfcTypeB, final int readAttempts) {
    try {
      beforeChange();
      nl.galtatia.mrtd.model.NFC nfc = getInitNFCModel();
      nfc.setTagTechnology(tagTechnologyList);
      nfc.setNFCTypeA(nfcTypeA);
      nfc.setNFCTypeB(nfcTypeB);
      nfc.setReadAttempts(readAttempts);
      NFC initNFC = getInitNFC();
      initNFC.setTagTechnology(tagTechnologyList.toArray(new String[0]));
      initNFC.setNFCTypeA(nfcTypeA);
      initNFC.setNFCTypeB(nfcTypeB);
      initNFC.setReadAttempts(readAttempts);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logNFCTagInfo()", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCextendedLengthFallbackTriggered(final boolean nfcextendedLengthFallbackTriggered) {
    try {
      beforeChange();
      NFC initNFC = getInitNFC();
      nl.galtatia.mrtd.model.NFC initNFCModel = getInitNFCModel();
      initNFC.setExtendedLengthFallbackTriggered(nfcextendedLengthFallbackTriggered);
      initNFCModel.setExtendedLengthFallbackTriggered(nfcextendedLengthFallbackTriggered);
    } catch (Exception e) {
      log(Level.SEVERE,
          "Exception in logNFCextendedLengthFallbackTriggered(boolean)",
          e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logOCRModelVersion(final String ocrModelVersion) {
    try {
      getInitLib().setOCRModelVersion(ocrModelVersion);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logOCRModelVersion()", e);
    } finally {
      afterChange();
    }
    return this;
  }

  void logReadIDAnalytics(final APICallSelector apiCallSelector,
      final nl.galtatia.mrtd.model.api.APICall apiCall) {
    if (apiCallSelector == null) {
      return;
    }
    try {
      Optional<nl.galtatia.logging.data.api.APICall> from = miscProjector.from(apiCall);
      if (!from.isPresent()) {
        return;
      }
      switch (apiCallSelector) {
        case METADATA_GET_DOCUMENT_INFO:
          getInitAPIMetadata().setGetDocumentInfo(from.get());
          break;
        case METADATA_GET_DEVICE_INFO:
          getInitAPIMetadata().setGetDeviceInfo(from.get());
          break;
        default:
          throw new IllegalStateException(UNKNOWN_METHOD);
      }
    } catch (Exception e) {
      log(Level.SEVERE,
          "void logReadIDAnalytics(final APICallSelector apiCallSelector, final nl.galtatia.mrtd.model.api.APICall apiCall)",
          e);

    }
  }

  @Override
  public Loggable logTagFound() {
    try {
      long timestamp = System.currentTimeMillis();
      NFC initNFC = getInitNFC();
      nl.galtatia.mrtd.model.NFC initNFCModel = getInitNFCModel();
      beforeChange();
      initNFC.setTagFoundTimestamps(
          projectionSupport.concatLongs(timestamp, initNFC.getTagFoundTimestamps()));
      initNFCModel.getTagFoundTimestamps().add(timestamp);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logTagFound()", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logTagLost() {
    try {
      long timestamp = System.currentTimeMillis();
      NFC initNFC = getInitNFC();
      nl.galtatia.mrtd.model.NFC initNFCModel = getInitNFCModel();
      beforeChange();
      initNFC.setTagLostTimestamps(
          projectionSupport.concatLongs(timestamp, initNFC.getTagLostTimestamps()));
      initNFCModel.getTagLostTimestamps().add(timestamp);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logTagLost()", e);
    } finally {
      afterChange();
    }
    return this;

  }

  @Override
  public Loggable logTagTechnologies(final String[] tagTechnologies) {
    try {
      if (tagTechnologies != null && tagTechnologies.length != 0) {
        Optional<List<String>> tagTechnologiesList = projectionSupport.nonEmptyStrings(tagTechnologies);
        if (tagTechnologiesList.isPresent()) {
          List<String> techList = tagTechnologiesList.get();
          String[] techs = techList.toArray(new String[techList.size()]);
          Arrays.sort(techs);
          beforeChange();
          NFC nfc = getInitNFC();
          nfc.setTagTechnology(techs);
          nl.galtatia.mrtd.model.NFC nfcModel = getInitNFCModel();
          Collections.addAll(nfcModel.getTagTechnology(), techs);
        }
      }
      return this;
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logTagTechnologies(String[])", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable logextendedLengthAPDUFallbackSupport(
      final Boolean ExtendedLengthAPDUFallbackSupport) {
    if (ExtendedLengthAPDUFallbackSupport == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitDocumentMetadataModel().setExtendedLengthAPDUFallbackSupport(ExtendedLengthAPDUFallbackSupport);
      getInitDocumentMetadata().setExtendedLengthAPDUFallbackSupport(ExtendedLengthAPDUFallbackSupport);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in logextendedLengthAPDUFallbackSupport(boolean)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> nfcModelCommunicationStatusCodeCountsOfPhase(
      final NFCReaderPhase readerPhase) {
    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts counts = getInitNFCModelCommunicationStatusCodeCounts();
    if (readerPhase == null) {
      log(Level.SEVERE, new IllegalArgumentException(NULL_PHASE));
      return Collections.emptyList();
    }
    return selectStatusCodeCountsOfPhaseModel(readerPhase, counts);
  }

  public void projectImage(final ImageType imageType,
      final nl.galtatia.mrtd.model.VIZCapture vizCapture,
      final VIZImage vizImage) {
    if (imageType == null) {
      return;
    }
    if (vizImage == null) {
      return;
    }

    vizProjector.from(vizCapture, vizImage.getVIZOCRSession(), getInitVizCapture(imageType))
        .unwrap();
    VIZCaptureResult vizCaptureResult = getInitVIZCaptureResult(imageType);

    vizCaptureResult
        .setQualityCriteria(
            ((QualityCriteria) vizProjector.from(vizImage.getQualityCriteria()).unwrap()));
    vizCaptureResult.setFeatures(
        ((Features) vizProjector.from(vizImage.getFeatures()).unwrap()));
  }

  void setLogMessage(final LogMessage logMessage) {
    // Replaces the whole message. Sections built earlier are kept only if they belong to the new
    // object.
    this.logMessage = logMessage;
  }

  protected void setLogger(final Logger logger) {
    // Rejects null at once, because isLoggable, log(Level, ...) and the hook wrappers dereference
    // the logger without checking.
    if (logger == null) {
      throw new NullPointerException("Logger should not be null");
    }
    this.logger = logger;
  }

  public void setReadIDSession(ReadIDSession readIDSession) {
    // Null is accepted. Exceptions are then recorded only in the log message until some getInit*
    // model helper creates a new session.
    this.readIDSession = readIDSession;
  }

  void afterChange() {
    // Whatever the hook returns, including null, becomes the message. Hook failures go only to the
    // Logger, because going through log(Level, ...) would call these hooks again.
    try {
      logMessage = afterChange(logMessage);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in calling afterChange implementation", e);
    }
  }

  void beforeChange() {
    // Same pattern as afterChange. A failing hook leaves logMessage unchanged and writes only to
    // the Logger.
    try {
      logMessage = beforeChange(logMessage);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in calling beforeChange implementation", e);
    }
  }

  /**
   * Create a new SemanticLogger with default projectors.
   *
   * @param logMessage start data for the SemanticLogger
   */
  public SemanticLogger(final LogMessage logMessage) {
    // Starts with no session. The first getInit* model helper will create one with a generated id.
    this(logMessage, null,
        ProjectionSupport.create(), MiscProjector.create(),
        ICAODataGroupsProjector.create(),
        EDLDataGroupsProjector.create()
        , AccessControlProjector.create(),
        VerificationProjector.create(),
        VIZProjector.create());
  }

  /**
   * Create a new SemanticLogger with default projectors.
   *
   * @param logMessage start data for the SemanticLogger
   * @param readIDSession start data for the ReadID session
   */
  public SemanticLogger(final LogMessage logMessage, final ReadIDSession readIDSession) {
    // Uses the given session, which may be null, together with freshly created default projectors.
    this(logMessage, readIDSession,
        ProjectionSupport.create(), MiscProjector.create(),
        ICAODataGroupsProjector.create(),
        EDLDataGroupsProjector.create()
        , AccessControlProjector.create(),
        VerificationProjector.create(),
        VIZProjector.create());
  }

  @Override
  public Loggable log(final nl.galtatia.logging.data.ChipType[] chipTypes) {
    try {
      beforeChange();
      Chip chip = getInitChip();
      if (chipTypes == null) {
        chip.setChipTypes(null);
      } else {
        nl.galtatia.logging.data.ChipType[] sortedChipTypes = Arrays
            .copyOf(chipTypes, chipTypes.length);
        Arrays.sort(sortedChipTypes);
        chip.setChipTypes(sortedChipTypes);
      }
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(ChipType[])", e);
    } finally {
      afterChange();
    }
    return this;
  }

  /**
   * For testing and custom constructions only. Use the other SemanticLogger(LogMessage
   * logMessage[, ReadIDSession sessionData]) constructor if unsure.
   *
   * @param logMessage       the initial log message
   * @param sessionData      start data for the ReadID session
   * @param projectionSupport   the projector that is somewhat independent of the input
   * @param miscProjector    projects miscellaneous input to log data
   * @param icaoProjector    projects ICAO input to log data
   * @param edlProjector     projects EDL input to log data
   * @param acProjector      projects access control data to log data
   * @param verificationProjector projects verification data to log data
   * @param vizProjector     projects VIZ data to log data
   */
  SemanticLogger(final LogMessage logMessage, final ReadIDSession sessionData,
      final ProjectionSupport projectionSupport,
      final MiscProjector miscProjector,
      final ICAODataGroupsProjector icaoProjector,
      final EDLDataGroupsProjector edlProjector,
      final AccessControlProjector acProjector,
      final VerificationProjector verificationProjector,
      final VIZProjector vizProjector) {
    // The projectors are stored without null checks, so a null projector fails only when a method
    // that uses it is called, and that failure is caught there.
    this.logMessage = logMessage;
    this.logger =  Logger.getLogger(SemanticLogger.class.getName());
    this.projectionSupport = projectionSupport;
    this.miscProjector = miscProjector;
    this.icaoDataGroupsProjector = icaoProjector;
    this.edlDataGroupsProjector = edlProjector;
    this.accessControlprojector = acProjector;
    this.verificationProjector = verificationProjector;
    this.vizProjector = vizProjector;
    // Goes through the public setter, so a subclass overriding setReadIDSession also sees the
    // initial session.
    setReadIDSession(sessionData);
  }

  /**
   * Sub-class implementation of this might add or map things.
   *
   * @param logMessage the message to transform.
   * @return the changed logMessage
   */
  protected LogMessage afterChange(final LogMessage logMessage) {
    // The default returns the message unchanged. An override's return value replaces logMessage
    // after each change.
    return logMessage;
  }

  /**
   * Sub-class implementation of this might add or map things.
   *
   * @param logMessage the message to transform.
   * @return the changed logMessage
   */
  protected LogMessage beforeChange(final LogMessage logMessage) {
    // Runs before each change. An override may return a different message, which the change is
    // then applied to.
    return logMessage;
  }

  @Override
  public Loggable log(final DeviceInfo deviceInfo) {
    if (deviceInfo == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitLogMessage().setDeviceInfo(deviceInfo);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(DeviceInfo)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final Document document) {
    if (document == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitLogMessage().setDocument(document);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(Document)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final DrivingLicenseFile drivingLicenseFile,
      final byte... rawFile) {
    if (drivingLicenseFile == null) {
      return this;
    }
    try {
      beforeChange();
      Document document = getInitDocument();
      if (drivingLicenseFile instanceof DG1File) {
        EDLDG1 edlDg1Object = edlDataGroupsProjector
            .projectDG1((DG1File) drivingLicenseFile).unwrap();
        document.setEdldg1(edlDg1Object);
      } else if (drivingLicenseFile instanceof DG5File) {
        EDLDG5 edlDg5 = edlDataGroupsProjector
            .projectDG5((DG5File) drivingLicenseFile).unwrap();
        document.setEdldg5(edlDg5);
      } else if (drivingLicenseFile instanceof DG11File) {
        EDLDG11 edlDg11 = edlDataGroupsProjector
            .projectDG11((DG11File) drivingLicenseFile).unwrap();
        document.setEdldg11(edlDg11);
      } else if (drivingLicenseFile instanceof DG12File) {
        return log(
            (nl.galtatia.euedl.lds.DG12File) drivingLicenseFile, (String) null
        );
      } else if (drivingLicenseFile instanceof COMFile) {
        EDLEFCOM edlefcom = edlDataGroupsProjector
            .projectCOM((COMFile) drivingLicenseFile).unwrap();
        document.setEdlEFCOM(edlefcom);
      }
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(DrivingLicenseFile, byte...)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final LDSFile ldsFile, final byte... rawFile) {
    return log(ldsFile, (Set<String>) null, rawFile);
  }

  @Override
  public Loggable log(final LDSFile ldsFile, final Set<String> signedAttributeOIDs,
      final byte... rawFile) {
    if (ldsFile == null) {
      return this;
    }
    try {
      beforeChange();
      if (ldsFile instanceof DG2File) {
        ICAODG2 icaoDG2 = icaoDataGroupsProjector
            .projectDG2((DG2File) ldsFile).unwrap();
        getInitDocument().setDg2(icaoDG2);
      } else if (ldsFile instanceof DG7File) {
        ICAODG7 icaoDG7 = icaoDataGroupsProjector
            .projectDG7((DG7File) ldsFile).unwrap();
        getInitDocument().setDg7(icaoDG7);
      } else if (ldsFile instanceof org.jmrtd.lds.icao.DG12File) {
        ICAODG12 icaoDG12 = icaoDataGroupsProjector
            .projectDG12((org.jmrtd.lds.icao.DG12File) ldsFile)
            .unwrap();

        getInitDocument().setDg12(icaoDG12);

      } else if (ldsFile instanceof DG14File) {
        ICAODG14 icaodg14 = icaoDataGroupsProjector
            .projectDG14(rawFile, (DG14File) ldsFile)
            .unwrap();
        getInitDocument().setDg14(icaodg14);
      } else if (ldsFile instanceof DG15File) {
        ICAODG15 icaodg15 = icaoDataGroupsProjector
            .projectDG15(rawFile, (DG15File) ldsFile)
            .unwrap();
        getInitDocument().setDg15(icaodg15);
      } else if (ldsFile instanceof org.jmrtd.lds.icao.COMFile) {
        ICAOEFCOM icaoefcom = icaoDataGroupsProjector
            .projectCOM((org.jmrtd.lds.icao.COMFile) ldsFile).unwrap();
        getInitDocument().setEFCOM(icaoefcom);
      } else if (ldsFile instanceof SODFile) {
        EFSOD efsod = verificationProjector
            .fromSOD(rawFile, (SODFile) ldsFile, signedAttributeOIDs)
            .unwrap();
        getInitDocument().setEFSOD(efsod);
      }
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(LDSFile, Set<String>, byte...)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final Level level, final String message, final Throwable throwable) {
    if (!isLoggable(level)) {
      return this;
    }
    try {
      logger.log(level, message, throwable);
      beforeChange();
      Optional<ExceptionLogItem> dataLogItemOpt = projectionSupport
          .createDataLogItem(throwable, message, level);
      if (dataLogItemOpt.isPresent()) {
        getInitLogMessage();
        List<ExceptionLogItem> exceptionLogItems = getInitExceptionLogItems();
        exceptionLogItems.add(dataLogItemOpt.get());
      }
      if (readIDSession != null) {
        Optional<nl.galtatia.mrtd.model.ExceptionLogItem> readIDExceptionLogItemOpt =
            projectionSupport
                .createLogItem(throwable, message, level);
        if (readIDExceptionLogItemOpt.isPresent()) {
          getInitReadIDSession().getExceptions().add(readIDExceptionLogItemOpt.get());
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in log(Level, String, Throwable)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final Level level, final Throwable throwable) {
    if (!isLoggable(level)) {
      return this;
    }
    return log(level, "", throwable);
  }

  @Override
  public Loggable log(final MRZOCR mrzOCR) {
    if (mrzOCR == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitLogMessage().setMRZOCR(mrzOCR);
      logMessage = afterChange(logMessage);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(MRZOCR)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final String rawData, final MRZOCR mrzOCR) {
    if (mrzOCR == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      MRZOCR logMRZOCR = projectionSupport
          .from(rawData, mrzOCR)
          .unwrap();
      getInitLogMessage().setMRZOCR(logMRZOCR);
      logMessage = afterChange(logMessage);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(final String, MRZOCR)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.euedl.lds.DG12File dg12File, final String dg1ICAO) {
    if (dg12File == null) {
      return this;
    }
    try {
      beforeChange();
      EDLDG12 edldg12 = edlDataGroupsProjector
          .projectDG12(dg12File, dg1ICAO)
          .unwrap();
      getInitDocument().setEdldg12(edldg12);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.euedl.lds.DG12File,String)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final App logApp) {
    if (logApp == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitLogMessage().setApp(logApp);
    } catch (Exception e) {
      log(Level.SEVERE, "log(nl.galtatia.logging.data.App)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final Lib logLib) {
    if (logLib == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitLogMessage().setLib(logLib);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Lib)", e);
    } finally {
      afterChange();

    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.App app) {
    if (app == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitReadIDSession().setApp(app);
      Optional<App> appOpt = miscProjector.from(app);
      getInitLogMessage().setApp(appOpt.unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.App)", e);
    } finally {
      afterChange();

    }
    return this;
  }

  @Override
  public Loggable log(final ChipType[] chipTypes) {
    try {
      beforeChange();
      Chip chip = getInitChip();
      if (chipTypes == null) {
        chip.setChipTypes(null);
        return this;
      }
      List<nl.galtatia.logging.data.ChipType> chipTypeList = fromModelChipTypes(chipTypes);
      if (chipTypeList.isEmpty()) {
        return this;
      }
      nl.galtatia.logging.data.ChipType[] sortedChipTypes = chipTypeList
          .toArray(new nl.galtatia.logging.data.ChipType[chipTypeList.size()]);
      Arrays.sort(sortedChipTypes);
      chip.setChipTypes(sortedChipTypes);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.ChipType[])", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.DeviceInfo deviceInfo) {
    if (deviceInfo == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitReadIDSession().setDeviceInfo(deviceInfo);
      Optional<nl.galtatia.logging.data.DeviceInfo> deviceInfoOpt = miscProjector
          .from(deviceInfo);

      getInitLogMessage().setDeviceInfo(deviceInfoOpt.unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DeviceInfo)", e);
    } finally {
      afterChange();

    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem) {
    if (exceptionLogItem == null) {
      return this;
    }
    try {
      beforeChange();
      Optional<ExceptionLogItem> item = projectionSupport
          .convertLogItem(exceptionLogItem);
      if (item.isPresent()) {
        getInitExceptionLogItems().add(item.get());
      }
      if (readIDSession != null) {
        readIDSession.getExceptions().add(exceptionLogItem);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "log(nl.galtatia.mrtd.model.ExceptionLogItem)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.Lib lib) {
    if (lib == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitReadIDSession().setLib(lib);
      miscProjector.from(lib, getInitLib());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(final nl.galtatia.mrtd.model.Lib)", e);
    } finally {
      afterChange();

    }
    return this;
  }

  @Override
  public Loggable log(
      final org.jmrtd.lds.icao.DG11File dg11File,
      final org.jmrtd.lds.icao.DG1File dg1File) {
    if (dg11File == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      ICAODG11 dg11 = icaoDataGroupsProjector
          .projectDG11(dg11File, dg1File)
          .unwrap();
      getInitDocument().setDg11(dg11);
      logMessage = afterChange(logMessage);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG11File, org.jmrtd.lds.icao.DG1File)",
          e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final String dg1ICAO) {
    return log(dg1File, null, dg1ICAO);
  }

  @Override
  public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final ImageType mrzOCRImageType,
      final String dg1ICAO) {
    if (dg1File == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      logMessage = beforeChange(logMessage);
      ICAODG1 dg1 = getInitDg1();
      icaoDataGroupsProjector.projectDG1(dg1File, dg1, mrzOCRImageType, dg1ICAO);
      logMessage = afterChange(logMessage);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG1File, String)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final VerificationStatus verificationStatus) {
    if (verificationStatus == null) {
      return this;
    }
    try {
      beforeChange();
      Chip initChip = getInitChip();
      verificationProjector
          .fromVerificationStatus(
              verificationStatus, initChip.getVerificationStatus());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(VerificationStatus)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final NFCReaderPhase readerPhase,
      final int apduEventCount,
      final int bytesReceived,
      final int bytesSent,
      final int duration,
      final int maxCommandAPDUSize,
      final int maxResponseAPDUSize,
      final String readerStatus) {
    try {
      beforeChange();
      String phaseName = Objects.requireNonNull(readerPhase).name();
      projectionSupport
          .checkNonNegative(apduEventCount, PHASE + phaseName + ". APDUsExchanged: %s ");
      projectionSupport
          .checkNonNegative(bytesReceived, PHASE + phaseName + ". Received: %s ");
      projectionSupport
          .checkNonNegative(bytesSent, PHASE + " " + phaseName + ". Sent: %s ");
      projectionSupport
          .checkNonNegative(duration, PHASE + phaseName + ". Duration: %s ");
      projectionSupport
          .checkNonNegative(maxCommandAPDUSize, PHASE + phaseName + ". maxCommandAPDUSize: %s ");
      projectionSupport
          .checkNonNegative(maxResponseAPDUSize, PHASE + phaseName + ". maxResponseAPDUSize: %s ");
      NFCPerformanceMetric performanceMetric = NFCPerformanceMetric.of(
          apduEventCount,
          bytesReceived,
          bytesSent,
          duration,
          maxCommandAPDUSize,
          maxResponseAPDUSize,
          readerStatus);
      nl.galtatia.mrtd.model.NFCPerformanceMetric modelPerformanceMetric =
          nl.galtatia.mrtd.model.NFCPerformanceMetric.of(
        apduEventCount,
        bytesReceived,
        bytesSent,
        duration,
        maxCommandAPDUSize,
        maxResponseAPDUSize,
        readerStatus);
      // The analytics metrics container is created here if missing, while getInitNFCModel already
      // guarantees the model container.
      NFC nfc = getInitNFC();
      nl.galtatia.mrtd.model.NFC modelNfc = getInitNFCModel();
      nl.galtatia.logging.data.NFCPerformanceMetrics nfcPerformanceMetrics = nfc
          .getNfcPerformanceMetrics();
      if (nfcPerformanceMetrics == null) {
        nfcPerformanceMetrics = new nl.galtatia.logging.data.NFCPerformanceMetrics();
        nfc.setNfcPerformanceMetrics(nfcPerformanceMetrics);
      }
      nl.galtatia.mrtd.model.NFCPerformanceMetrics modelPerformanceMetrics = modelNfc
          .getNfcPerformanceMetrics();
      switch (readerPhase) {
        case LDS_BUFFERING:
          modelPerformanceMetrics
              .setLdsBuffering(modelPerformanceMetric);
          nfcPerformanceMetrics.setLdsBuffering(performanceMetric);
          break;
        case DOCUMENT:
          modelPerformanceMetrics.setDocument(modelPerformanceMetric);
          nfcPerformanceMetrics.setDocument(performanceMetric);
          break;
        case ACCESS_CONTROL:
          modelPerformanceMetrics.setAccessControl(modelPerformanceMetric);
          nfcPerformanceMetrics.setAccessControl(performanceMetric);
          break;
        case VERIFICATION:
          modelPerformanceMetrics.setVerification(modelPerformanceMetric);
          nfcPerformanceMetrics.setVerification(performanceMetric);
          break;
        default:
          throw new IllegalStateException(UNKNOWN_PHASE);
      }
    } catch (Exception e) {
      log(Level.SEVERE,
          "Exception in log(NFCReaderPhase, int, int, int, int, nt, int, String)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final NFCReaderPhase readerPhase,
      final nl.galtatia.mrtd.model.NFCPerformanceMetric nfcPerformanceMetric) {
    return this.log(readerPhase,
        nfcPerformanceMetric.getApduEventCount(),
        nfcPerformanceMetric.getBytesReceived(),
        nfcPerformanceMetric.getBytesSent(),
        nfcPerformanceMetric.getDuration(),
        nfcPerformanceMetric.getMaxCommandAPDUSize(),
        nfcPerformanceMetric.getMaxResponseAPDUSize(),
        nfcPerformanceMetric.getReaderStatus()
    );
  }

  @Override
  public Loggable log(final NFC logNfc) {
    try {
      beforeChange();
      getInitLogMessage().setNFC(logNfc);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.NFC)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.NFC nfc) {
    try {
      beforeChange();
      getInitReadIDSession().setNFC(nfc);
      Optional<NFC> nfcOpt = miscProjector
          .from(nfc);
      getInitLogMessage().setNFC(nfcOpt.unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFC)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final Chip logChip) {
    try {
      beforeChange();
      getInitLogMessage().setChip(logChip);
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Chip)", e);
    } finally {
      afterChange();

    }
    return this;
  }

  @Override
  public Loggable log(final NFCChipSupport nfcChipSupport) {
    if (nfcChipSupport == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitDocumentMetadataModel().setNfcChipSupport(nfcChipSupport);
      getInitDocumentMetadata().setNfcChipSupport(projectionSupport.toName(nfcChipSupport));
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCChipSupport)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final NFCReadLocation nfcReadLocation) {
    if (nfcReadLocation == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitDocumentMetadataModel().setNfcReadLocation(nfcReadLocation);
      getInitDocumentMetadata().setNfcReadLocation(projectionSupport.toName(nfcReadLocation));
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCReadLocation)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final AccessControlLimitation accessControlLimitation) {
    if (accessControlLimitation == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      // Log the model data also:
      getInitDocumentMetadataModel()
          .setAccessControlLimitation(accessControlLimitation);
      // Log conversion for the readidanalytics data model:
      getInitDocumentMetadata()
          .setAccessControlLimitation(projectionSupport.toName(accessControlLimitation));
    } catch (Exception e) {
      log(Level.SEVERE,
          "Exception in log(nl.galtatia.mrtd.model.AccessControlLimitation)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final nl.galtatia.mrtd.model.DocumentMetadata documentMetadata) {
    if (documentMetadata == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitReadIDSession().setDocumentMetadata(documentMetadata);
      Optional<DocumentMetadata> documentMetadataOpt = miscProjector.from(documentMetadata);
      getInitLogMessage().setDocumentMetadata(documentMetadataOpt.unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DocumentMetadata)", e);
    } finally {
      afterChange();
    }
    return this;

  }

  @Override
  public Loggable log(
      final AccessControlPreference accessControlPreference) {
    if (accessControlPreference == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitMRTDConfigurationPreferencesModel().setAccessControlPreference(accessControlPreference);
      MRTDConfigurationPreferences initMRTDConfigurationPreferences = getInitMRTDConfigurationPreferences();
      initMRTDConfigurationPreferences.setAccessControlPreference(projectionSupport.toName(accessControlPreference));
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.AccessControlPreference)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(
      final ExtendedLengthAPDUPreference extendedLengthApduPreference) {
    if (extendedLengthApduPreference == null) {
      afterChange();
      return this;
    }
    try {
      beforeChange();
      getInitMRTDConfigurationPreferencesModel().setExtendedLengthAPDUPreference(extendedLengthApduPreference);
      MRTDConfigurationPreferences initMRTDConfigurationPreferences = getInitMRTDConfigurationPreferences();
      initMRTDConfigurationPreferences.setExtendedLengthAPDUPreference(projectionSupport.toName(
          extendedLengthApduPreference));
    } catch (Exception e) {
      log(Level.SEVERE, "Exception in  log(nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference)", e);
    } finally {
      afterChange();
    }
    return this;
  }

  @Override
  public Loggable log(final APICallSelector apiCallSelector,
      final nl.galtatia.mrtd.model.api.APICall apiCall) {
    beforeChange();
    logModel(apiCallSelector, apiCall);
    logReadIDAnalytics(apiCallSelector, apiCall);
    afterChange();
    return this;
  }

  @Override
  public Loggable log(final ImageType imageType, final VIZCaptureTrace vizCaptureTrace) {
    if (imageType == null) {
      return this;
    }
    if (vizCaptureTrace == null) {
      return this;
    }
    try {
      beforeChange();
      VIZCapture vizCapture = getInitVizCapture(imageType);
      vizCapture.setCaptureTrace(vizCaptureTrace);
    } catch (Exception e) {
      log(Level.SEVERE,
          "log(final ImageType imageType, final  VIZCaptureTrace vizCaptureTrace)",
          e);
    } finally {
      afterChange();
    }
    return this;
  }
}
