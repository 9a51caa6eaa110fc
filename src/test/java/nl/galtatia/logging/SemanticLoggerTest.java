/*
 * Checks two parts of the logging code. The first is SemanticLogger's counting of NFC status
 * words, which writes into both its LogMessage and the ReadIDSession it was built with. The second
 * is ProjectionSupport's reduction of strings to characteristics such as all-upper-case and
 * all-MRZ.
 */
package nl.galtatia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.StringCharacteristics;
import nl.galtatia.mrtd.model.ReadIDSession;

public class SemanticLoggerTest {

  @Test
  public void statusWordsAreCountedInRunsOnBothRecordsAndOutOfRangeWordsAreRefused() {
    ReadIDSession session = new ReadIDSession();
    SemanticLogger logger = new SemanticLogger(new LogMessage(), session);

    // The two 0x9000 calls are consecutive, so they merge into one entry with count 2 + 1 = 3;
    // 0x6A82 then opens a second entry with count 1.
    logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 2);
    logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x9000, 1);
    logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x6A82, 1);
    // 0x10000 does not fit in two bytes, so it adds no entry to either list and is recorded as the
    // single exception log item checked at the end.
    logger.logNFCCommunicationStatusCode(NFCReaderPhase.ACCESS_CONTROL, 0x10000, 1);

    List<NFCCommunicationStatusCodeCount> logged =
        logger.getLogMessage().getNFC().getNfcCommunicationStatusCodeCounts().getAccessControl();
    assertEquals(2, logged.size());
    assertEquals("9000", logged.get(0).getStatusCode());
    assertEquals(3, logged.get(0).getCount());
    assertEquals("6A82", logged.get(1).getStatusCode());
    List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> model =
        session.getNFC().getNfcCommunicationStatusCodeCounts().getAccessControl();
    assertEquals(2, model.size());
    assertEquals(3, model.get(0).getCount());
    assertEquals(1, logger.getLogMessage().getExceptionLogItems().size());
  }

  @Test
  public void lettersCountAsUpperCaseOnlyWhenEveryOneIs() {
    ProjectionSupport support = ProjectionSupport.create();

    // The lower-case "van" makes the first flag false, and the space is not an MRZ character.
    StringCharacteristics mixed = support.toCharacteristics("van DE VRIES");
    // '<' is the MRZ filler, so this string is all MRZ and all upper case.
    StringCharacteristics upper = support.toCharacteristics("ANNA<MARIA");

    assertFalse(mixed.getAllLetterCharactersAreUpperCase());
    assertFalse(mixed.getAllMRZ());
    assertTrue(upper.getAllLetterCharactersAreUpperCase());
    assertTrue(upper.getAllMRZ());
    assertTrue(upper.getContainsMRZFiller());
  }
}
