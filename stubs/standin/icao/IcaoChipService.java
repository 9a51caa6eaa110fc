/*
 * Stand-in for a real ICAO 9303 eMRTD chip (a device stand-in, not project code): a scuba CardService
 * that answers the APDUs a reader sends to a passport chip, for one document whose files the caller
 * builds (for example with JMRTD's LDS classes). It runs the chip side of BAC with 3DES secure
 * messaging (ICAO 9303-11, through BasicAccessChip), serves the files by SELECT and READ BINARY under secure messaging only,
 * signs active authentication challenges with the document's private key (ISO/IEC 9796-2 scheme 1,
 * SHA-1), and answers 6A82 for EF.CardAccess when the caller gives none, so that PACE is not tried.
 * Every answer is computed from the command and the session keys; nothing is recorded.
 */
package standin.icao;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;

import standin.sm.BasicAccessChip;

public class IcaoChipService extends BasicAccessChip {

  private static final long serialVersionUID = 1L;

  private static final byte[] ICAO_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };

  private final PrivateKey aaPrivateKey;

  /**
   * @param files        the document's files by file identifier (EF.COM 011E, EF.SOD 011D, DG1 0101 ...);
   *                     without 011C the chip has no EF.CardAccess
   * @param documentNumber document number as in the MRZ (without fillers)
   * @param dateOfBirth  yyMMdd
   * @param dateOfExpiry yyMMdd
   * @param aaPrivateKey the private key of DG15's public key, {@code null} for a chip without AA
   */
  public IcaoChipService(Map<Short, byte[]> files, String documentNumber, String dateOfBirth, String dateOfExpiry,
      PrivateKey aaPrivateKey) throws GeneralSecurityException {
    super(ICAO_AID, Util.computeKeySeed(padded(documentNumber), dateOfBirth, dateOfExpiry, "SHA-1", true), files);
    this.aaPrivateKey = aaPrivateKey;
  }

  private static String padded(String documentNumber) {
    StringBuilder number = new StringBuilder(documentNumber);
    while (number.length() < 9) {
      number.append('<');
    }
    return number.toString();
  }

  @Override
  public boolean isExtendedAPDULengthSupported() {
    return false;
  }

  /** Short file identifiers are the low byte of the applet's file identifiers. */
  @Override
  protected short fidOfSFI(int sfi) {
    return (short) (0x0100 | sfi);
  }

  /** EF.CardAccess is readable without access control; the files of the applet need BAC. */
  @Override
  protected boolean isOpenFile(short fid) {
    return fid == 0x011C;
  }

  @Override
  protected byte[] processOther(int ins, byte[] data, boolean secure) throws GeneralSecurityException {
    return ins == 0x88 ? internalAuthenticate(data, secure) : super.processOther(ins, data, secure);
  }

  /** Active authentication: signs the terminal's challenge with a random recoverable part. */
  private byte[] internalAuthenticate(byte[] challenge, boolean secure) throws GeneralSecurityException {
    if (aaPrivateKey == null) {
      return sw(SW_INS_NOT_SUPPORTED);
    }
    if (!secure || challenge == null || challenge.length != 8) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    Signature signature = Signature.getInstance("SHA1withRSA/ISO9796-2", new BouncyCastleProvider());
    signature.initSign(aaPrivateKey);
    int modulusBytes = (((java.security.interfaces.RSAKey) aaPrivateKey).getModulus().bitLength() + 7) / 8;
    byte[] m1 = new byte[modulusBytes - 20 - 2];
    random.nextBytes(m1);
    signature.update(m1);
    signature.update(challenge);
    return concat(signature.sign(), sw(SW_OK));
  }}
