/*
 * Declares the logging contract, which is one large set of log overloads plus named log methods,
 * each taking one piece of reading-session data, such as OCR results, NFC phases and timings, chip
 * and data group files, visual captures and access-control settings. Every recording method
 * returns a Loggable, so calls can be chained. Several types share a simple name across the
 * nl.galtatia.logging.data and nl.galtatia.mrtd.model packages, so the overloads write the
 * mrtd.model ones in full. The DG1 and DG11 files come from jmrtd, while DG12 comes from the euedl
 * package.
 */
package nl.galtatia.logging;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.VIZCaptureTrace;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.api.APICall;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;

public interface Loggable
{
  Boolean equalsUnlessNull(String orig,String comp);

  /**
   * Lets callers check a level before building costly log input.
   */
  boolean isLoggable(Level log_level);

  boolean isNullOrEmpty(String val);

  Loggable log(String acdCd,MRZOCR data);

  /**
   * Differs from the next overload only by the extra message text.
   */
  Loggable log(Level level,String msg,Throwable thrown);

  Loggable log(Level level,Throwable thrown);

  Loggable log(DG12File data,String sai_string);

  /**
   * Varargs, so raw bytes can be passed as separate arguments, as an array, or left out.
   */
  Loggable log(DrivingLicenseFile dg13_data,byte... raw_dg_data);

  Loggable log(APICallSelector selector,APICall apiCall);

  Loggable log(ImageType type,VIZCaptureTrace trace);

  /**
   * Raw transfer counters for one reader phase, while the next overload takes the same phase with
   * a metric object.
   */
  Loggable log(NFCReaderPhase np,int baudRate_tx,int baudRate_rx,int bytesWritten_tx,int bytesWritten_rx,int bytesSent_rx,int bytesReceived_tx,String status_code);

  Loggable log(NFCReaderPhase phase,NFCPerformanceMetric metric);

  /**
   * Takes the nl.galtatia.logging.data App, because that is the imported one; the mrtd.model App
   * has its own overload below.
   */
  Loggable log(App data);

  Loggable log(Chip data);

  Loggable log(DeviceInfo data);

  Loggable log(Lib lib);

  Loggable log(MRZOCR data);

  Loggable log(NFC data);

  Loggable log(Document document);

  Loggable log(nl.galtatia.mrtd.model.AccessControlLimitation limitation);

  Loggable log(AccessControlPreference preference);

  Loggable log(nl.galtatia.mrtd.model.AccessControlStatus status);

  /**
   * Written in full because the simple name App already refers to the logging data type.
   */
  Loggable log(nl.galtatia.mrtd.model.App app);

  Loggable log(nl.galtatia.mrtd.model.DeviceInfo data);

  Loggable log(DocumentMetadata documentMetadata);

  Loggable log(ExceptionLogItem logItem);

  Loggable log(ExtendedLengthAPDUPreference preference);

  Loggable log(nl.galtatia.mrtd.model.Lib lib);

  Loggable log(nl.galtatia.mrtd.model.NFC data);

  Loggable log(NFCChipSupport chip);

  Loggable log(NFCReadLocation location);

  Loggable log(VerificationStatus status);

  /**
   * A call with only a file and bytes resolves to the next overload; a Set must be passed as the
   * second argument to reach this one.
   */
  Loggable log(LDSFile ldsFile,Set<String> accessControlDataGroupTags,byte... bufDg);

  Loggable log(LDSFile dgFile,byte... bufDg);

  Loggable log(DG11File opt_Traslation,DG1File optDg1);

  /**
   * Both this overload and the next take a jmrtd DG1File and a string, and the ImageType argument
   * decides which one runs.
   */
  Loggable log(DG1File ldsFile,String mrzHash);

  Loggable log(DG1File ldsFile,ImageType type,String imageHash);

  Loggable log(ChipType[] chipSupported);

  /**
   * Same name as the previous overload, but it takes an array of the mrtd.model ChipType, which
   * Java treats as a separate type.
   */
  Loggable log(nl.galtatia.mrtd.model.ChipType[] chipSupported);

  /**
   * logBack, logFront and logCustom share one parameter list, so the method name alone selects the
   * capture side.
   */
  Loggable logBack(VIZCapture data,VIZImage resizedImage,boolean extract);

  Loggable logChipRead(boolean chipRead);

  Loggable logCustom(VIZCapture data,VIZImage resizedImage,boolean extract);

  Loggable logDocumentMetaDataCreationTimestamp(Long creationDate);

  Loggable logDocumentMetaDataSource(DocumentMetadata.Source documentSource);

  Loggable logExceptions(Collection<ExceptionLogItem> exceptions);

  Loggable logFront(VIZCapture data,VIZImage resizedImage,boolean extract);

  /**
   * Boxed parameters let callers pass null for values that are not known, which primitive
   * parameters would reject.
   */
  Loggable logNFCAttempt(MRTDConfiguration.AccessControlPriority priority,Boolean bacEnabled,Long readingTime,Integer numFinds);

  Loggable logNFCBatteryStatus(boolean fromCharging,float levelPercentage);

  Loggable logNFCCommunicationStatusCode(NFCReaderPhase phase,int sw1,int sw2);

  Loggable logNFCFindTime(long findTimeMs);

  Loggable logNFCReadTime(long occurredAtTimestamp);

  Loggable logNFCServiceAbnormalPatternDetected(boolean isDetected);

  Loggable logNFCTagInfo(List<String> technologies,boolean isNdef,boolean isNdefWritable,int ndefMaxSize);

  Loggable logNFCextendedLengthFallbackTriggered(boolean triggered);

  Loggable logOCRModelVersion(String ocrModelVersion);

  /**
   * logTagFound and logTagLost take no data and only mark the event.
   */
  Loggable logTagFound();

  Loggable logTagLost();

  Loggable logTagTechnologies(String[] technologies);

  Loggable logextendedLengthAPDUFallbackSupport(Boolean supported);
}
