/*
 * Stand-in for a European driving licence chip (ISO/IEC 18013-2/-3; a device stand-in, not project
 * code): the driving licence application (AID A0000002480200) with the licence's files (DGn in EF
 * '000n', EF.COM '001E', EF.SOD '001D', readable by FID or by SFI = the FID's low byte), guarded by
 * basic access protection (BAP) with 3DES secure messaging. The BAP key seed is the first 16 bytes
 * of SHA-1 over the licence's scanning area identifier (its one-line MRZ). The protocol itself is
 * in standin.sm.BasicAccessChip; every answer is computed from the command and the keys.
 */
package standin.edl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import standin.sm.BasicAccessChip;

public class DrivingLicenceChip extends BasicAccessChip {

  private static final long serialVersionUID = 1L;

  private static final byte[] EDL_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

  /**
   * @param files the licence's files by file identifier
   * @param sai   the scanning area identifier printed on the licence, which BAP keys are made from
   */
  public DrivingLicenceChip(Map<Short, byte[]> files, String sai) throws GeneralSecurityException {
    super(EDL_AID, keySeed(sai), files);
  }

  private static byte[] keySeed(String sai) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-1").digest(sai.getBytes(StandardCharsets.US_ASCII));
    return Arrays.copyOf(hash, 16);
  }

  @Override
  protected short fidOfSFI(int sfi) {
    return (short) sfi;
  }
}
