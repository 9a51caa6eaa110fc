/*
 * Holds the mutable state shared by the operations of one reading session: card service, callback,
 * exception logger, per-attempt status collectors, status builders, read progress lists, a file
 * cache and the current readerStatus, which each step reads and updates in place. handleException
 * is the common path for turning a caught exception into the next readerStatus.
 */
package nl.galtatia.mrtd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;

class ReadingContext {

  /**
   * A collector is pushed before each access control attempt and popped to build the status
   * reported when it finishes.
   */
  final Stack<ReaderStatusCollector> statusBuilderStack;
  final AbstractMRTDCardService service;
  final MRTDCallback callback;
  final ExceptionLogger exceptionLogger;
  final SessionState sessionState;

  InterpretedBytes<Object> genericFile;
  InterpretedBytes<SODFile> sodFile;
  List<Integer> filesToRead;
  List<Integer> filesRead;
  List<Integer> filesSkipped;
  final AccessControlStatusBuilder accessControlBuilder = new AccessControlStatusBuilder();
  VerificationStatusBuilder verificationBuilder = new VerificationStatusBuilder();
  /**
   * Starts as reading with reason FINE; operations replace it as failures occur and check
   * shouldStopReading before acting.
   */
  ReaderStatus readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);

  List<Integer> readTags = new ArrayList<>();
  List<Integer> fileIds = new ArrayList<>(16);
  List<SecurityInfo> securityInfos = new ArrayList<>();
  Map<Integer, InterpretedBytes<Object>> fileCache = new HashMap<>();

  ReadingContext(final Stack<ReaderStatusCollector> statusBuilderStack,
                 final AbstractMRTDCardService service,
                 final MRTDCallback callback,
                 final ExceptionLogger exceptionLogger,
                 final SessionState sessionState) {
    this.statusBuilderStack = statusBuilderStack;;
    this.service = service;
    this.callback = callback;
    this.exceptionLogger = exceptionLogger;
    this.sessionState = sessionState;
  }

  private static boolean hasFatalCause(Throwable t) {
    if (t == null) {
      return false;
    }
    if (isSecureMessagingError(t)) {
      return true;
    }
    // Walks the cause chain and stops when a throwable is its own cause.
    while (t.getCause() != null && t != t.getCause()) {
      t = t.getCause();
      if (isSecureMessagingError(t)) {
        return true;
      }
    }
    return false;
  }

  void handleException(Exception e, boolean handleCauses) {
    readerStatus = ReaderStatus.nextStateAfterNonFatalException(readerStatus);
    // A continuable failure must carry a reason, so FINE is replaced with UNKNOWN.
    if (readerStatus == ReaderStatus.FAILED_CAN_CONTINUE && readerStatus.getReason() == ReaderStatus.ReasonCode.FINE) {
      readerStatus = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.UNKNOWN);
    }
    // A lost connection always stops reading; secure messaging status words in the cause chain do
    // so only when handleCauses is true.
    if (service.isConnectionLost(e) || (handleCauses && hasFatalCause(e))) {
      readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
    }
  }

  private static boolean isSecureMessagingError(Throwable t) {
    if (!(t instanceof CardServiceException)) {
      return false;
    }
    // The status word is cast to short before comparing, so a value above 0x7FFF turns negative
    // and matches none of the listed words.
    final short sw = (short) ((CardServiceException) t).getSW();
    // Status words 0x6882, 0x6982 and 0x6988
    return sw == 0x6882
        || sw == 0x6982
        || sw == 0x6988;
  }

  /**
   * Session data kept in a Serializable form: access key, challenge and response bytes, raw EF.COM
   * and SOD bytes, and data groups cached by number.
   */
  static class SessionState implements Serializable {
    AccessKeySpec accessKey;
    byte[] challenge;
    byte[] response;
    byte[] comBytes;
    byte[] sodBytes;
    HashMap<Integer, byte[]> dataGroupCache = new HashMap<>();
  }
}
