package nl.galtatia.euedl.service;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import net.sf.scuba.smartcards.APDUWrapper;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ISO7816;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.protocol.BACResult;

/**
 * The card service of a European driving licence (ISO/IEC 18013-3): the passport service with the
 * licence application selected, and BAP, which is BAC with a key seed made from the SAI.
 */
public class DrivingLicenseService extends PassportService {

  /** The application identifier of the ISO/IEC 18013 licence application. */
  private static final byte[] EDL_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

  public DrivingLicenseService(CardService service, int maxTranceiveLength, int maxBlockSize,
      boolean isSFIEnabled, boolean shouldCheckMAC) throws CardServiceException {
    super(service, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC);
  }

  @Override
  public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
    APDUWrapper wrapper = hasPACESucceeded ? getWrapper() : null;
    CommandAPDU select = new CommandAPDU(ISO7816.CLA_ISO7816, ISO7816.INS_SELECT_FILE, 0x04, 0x0C, EDL_AID);
    if (wrapper != null) {
      select = wrapper.wrap(select);
    }
    ResponseAPDU response = transmit(select);
    if (wrapper != null) {
      response = wrapper.unwrap(response);
    }
    if (response.getSW() != ISO7816.SW_NO_ERROR) {
      throw new CardServiceException("Selecting the licence application failed", response.getSW());
    }
  }

  @Override
  public synchronized BACResult doBAC(AccessKeySpec accessKey) throws CardServiceException {
    if (!(accessKey instanceof BAPKeySpec)) {
      return super.doBAC(accessKey);
    }
    try {
      byte[] keySeed = accessKey.getKey();
      SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
      SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
      return doBAC(kEnc, kMac);
    } catch (GeneralSecurityException e) {
      throw new CardServiceException("BAP failed", e);
    }
  }
}
