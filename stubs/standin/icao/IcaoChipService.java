/*
 * Stand-in for a real ICAO 9303 eMRTD chip (a device stand-in, not project code): a scuba CardService
 * that answers the APDUs a reader sends to a passport chip, for one document whose files the caller
 * builds (for example with JMRTD's LDS classes). It runs the chip side of BAC with 3DES secure
 * messaging (ICAO 9303-11), serves the files by SELECT and READ BINARY under secure messaging only,
 * signs active authentication challenges with the document's private key (ISO/IEC 9796-2 scheme 1,
 * SHA-1), and answers 6A82 for EF.CardAccess when the caller gives none, so that PACE is not tried.
 * Every answer is computed from the command and the session keys; nothing is recorded.
 */
package standin.icao;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;

public class IcaoChipService extends CardService {

  private static final long serialVersionUID = 1L;

  private static final byte[] ICAO_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };
  private static final byte[] ATR = { 0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x09 };

  private static final int SW_OK = 0x9000;
  private static final int SW_AUTH_FAILED = 0x6300;
  private static final int SW_SECURITY_NOT_SATISFIED = 0x6982;
  private static final int SW_SM_DATA_INCORRECT = 0x6988;
  private static final int SW_FILE_NOT_FOUND = 0x6A82;
  private static final int SW_WRONG_P1P2 = 0x6B00;
  private static final int SW_INS_NOT_SUPPORTED = 0x6D00;
  private static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;

  private final Map<Short, byte[]> files;
  private final byte[] keySeed;
  private final PrivateKey aaPrivateKey;
  private final SecureRandom random = new SecureRandom();

  private boolean open;
  private boolean appletSelected;
  private byte[] currentFile;
  private byte[] rndIC;

  private SecretKey ksEnc;
  private SecretKey ksMac;
  private long ssc;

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
    this.files = new HashMap<>(files);
    StringBuilder number = new StringBuilder(documentNumber);
    while (number.length() < 9) {
      number.append('<');
    }
    this.keySeed = Util.computeKeySeed(number.toString(), dateOfBirth, dateOfExpiry, "SHA-1", true);
    this.aaPrivateKey = aaPrivateKey;
  }

  @Override
  public void open() {
    open = true;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public byte[] getATR() {
    return ATR.clone();
  }

  @Override
  public boolean isExtendedAPDULengthSupported() {
    return false;
  }

  @Override
  public boolean isConnectionLost(Exception e) {
    return false;
  }

  @Override
  public void close() {
    open = false;
    endSecureMessaging();
  }

  @Override
  public synchronized ResponseAPDU transmit(CommandAPDU command) {
    try {
      byte[] response;
      if ((command.getCLA() & 0x0C) == 0x0C) {
        response = ksEnc == null ? sw(SW_CONDITIONS_NOT_SATISFIED) : transmitSecure(command);
      } else {
        // A plain command ends a secure messaging session (ICAO 9303-11 9.8.6).
        endSecureMessaging();
        response = process(command.getINS(), command.getP1(), command.getP2(), command.getData(), command.getNe(), false);
      }
      ResponseAPDU responseAPDU = new ResponseAPDU(response);
      notifyExchangedAPDU(new net.sf.scuba.smartcards.APDUEvent(this, "stand-in", 0, command, responseAPDU));
      return responseAPDU;
    } catch (GeneralSecurityException e) {
      endSecureMessaging();
      return new ResponseAPDU(sw(SW_SM_DATA_INCORRECT));
    }
  }

  private void endSecureMessaging() {
    ksEnc = null;
    ksMac = null;
  }

  /** Handles a plain command: data in, data followed by the status word out. */
  private byte[] process(int ins, int p1, int p2, byte[] data, int ne, boolean secure) throws GeneralSecurityException {
    switch (ins) {
      case 0xA4:
        return select(p1, data, secure);
      case 0xB0:
        return readBinary(p1, p2, ne, secure);
      case 0x84:
        return getChallenge(secure);
      case 0x82:
        return externalAuthenticate(data, secure);
      case 0x88:
        return internalAuthenticate(data, secure);
      default:
        return sw(SW_INS_NOT_SUPPORTED);
    }
  }

  private byte[] select(int p1, byte[] data, boolean secure) {
    if (p1 == 0x04) {
      appletSelected = Arrays.equals(data, ICAO_AID);
      currentFile = null;
      return sw(appletSelected ? SW_OK : SW_FILE_NOT_FOUND);
    }
    if (data == null || data.length != 2) {
      return sw(SW_WRONG_P1P2);
    }
    short fid = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    byte[] file = files.get(fid);
    if (file == null) {
      return sw(SW_FILE_NOT_FOUND);
    }
    // EF.CardAccess is readable without access control; the files of the applet need BAC.
    if (fid != 0x011C && (!appletSelected || !secure)) {
      return sw(SW_SECURITY_NOT_SATISFIED);
    }
    currentFile = file;
    return sw(SW_OK);
  }

  private byte[] readBinary(int p1, int p2, int ne, boolean secure) {
    byte[] file = currentFile;
    int offset;
    if ((p1 & 0x80) != 0) {
      // Short file identifier: the FID's low byte, under the applet.
      byte[] bySfi = files.get((short) (0x0100 | (p1 & 0x1F)));
      if (bySfi == null) {
        return sw(SW_FILE_NOT_FOUND);
      }
      if (!secure) {
        return sw(SW_SECURITY_NOT_SATISFIED);
      }
      file = bySfi;
      currentFile = bySfi;
      offset = p2;
    } else {
      offset = ((p1 & 0x7F) << 8) | p2;
    }
    if (file == null) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    if (offset > file.length) {
      return sw(SW_WRONG_P1P2);
    }
    int length = Math.min(ne == 0 ? 256 : ne, file.length - offset);
    return concat(Arrays.copyOfRange(file, offset, offset + length), sw(SW_OK));
  }

  private byte[] getChallenge(boolean secure) {
    if (secure) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    rndIC = new byte[8];
    random.nextBytes(rndIC);
    return concat(rndIC, sw(SW_OK));
  }

  /** The chip's side of BAC's mutual authentication (ICAO 9303-11 4.3). */
  private byte[] externalAuthenticate(byte[] data, boolean secure) throws GeneralSecurityException {
    byte[] challenge = rndIC;
    rndIC = null;
    if (secure || challenge == null || !appletSelected || data == null || data.length != 40) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
    SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
    byte[] eIFD = Arrays.copyOf(data, 32);
    byte[] mIFD = Arrays.copyOfRange(data, 32, 40);
    if (!Arrays.equals(mac(kMac, pad(eIFD)), mIFD)) {
      return sw(SW_AUTH_FAILED);
    }
    byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIFD);
    byte[] rndIFD = Arrays.copyOf(s, 8);
    if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
      return sw(SW_AUTH_FAILED);
    }
    byte[] kIFD = Arrays.copyOfRange(s, 16, 32);
    byte[] kIC = new byte[16];
    random.nextBytes(kIC);
    byte[] eIC = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(concat(challenge, rndIFD), kIC));
    byte[] mIC = mac(kMac, pad(eIC));

    byte[] seed = new byte[16];
    for (int i = 0; i < 16; i++) {
      seed[i] = (byte) (kIFD[i] ^ kIC[i]);
    }
    ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
    ksMac = Util.deriveKey(seed, Util.MAC_MODE);
    ssc = new BigInteger(1, concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8))).longValue();
    return concat(concat(eIC, mIC), sw(SW_OK));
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
  }

  /** Unwraps a secure messaging command, runs it and wraps the answer (ICAO 9303-11 9.8). */
  private byte[] transmitSecure(CommandAPDU command) throws GeneralSecurityException {
    ssc++;
    byte[] body = command.getData();
    byte[] do87 = null;
    byte[] do87Value = null;
    byte[] do97 = null;
    byte[] do8e = null;
    int i = 0;
    while (i < body.length) {
      int tag = body[i++] & 0xFF;
      int length = body[i++] & 0xFF;
      if (length == 0x81) {
        length = body[i++] & 0xFF;
      } else if (length == 0x82) {
        length = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
        i += 2;
      }
      byte[] value = Arrays.copyOfRange(body, i, i + length);
      byte[] object = Arrays.copyOfRange(body, i - headerLength(length) - 1, i + length);
      i += length;
      if (tag == 0x87) {
        do87 = object;
        do87Value = value;
      } else if (tag == 0x97) {
        do97 = object;
      } else if (tag == 0x8E) {
        do8e = value;
      }
    }
    byte[] header = pad(new byte[] { (byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2() });
    ByteArrayOutputStream macInput = new ByteArrayOutputStream();
    macInput.writeBytes(sscBytes());
    macInput.writeBytes(header);
    if (do87 != null) {
      macInput.writeBytes(do87);
    }
    if (do97 != null) {
      macInput.writeBytes(do97);
    }
    if (do8e == null || !Arrays.equals(mac(ksMac, pad(macInput.toByteArray())), do8e)) {
      endSecureMessaging();
      return sw(SW_SM_DATA_INCORRECT);
    }
    byte[] data = null;
    if (do87Value != null) {
      // The first byte of DO87's value is the padding indicator 01.
      data = unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87Value, 1, do87Value.length)));
    }
    int ne = 0;
    if (do97 != null) {
      for (int k = 2; k < do97.length; k++) {
        ne = (ne << 8) | (do97[k] & 0xFF);
      }
    }
    byte[] plain = process(command.getINS(), command.getP1(), command.getP2(), data, ne, true);
    if (ksEnc == null) {
      return plain;
    }
    return wrap(plain);
  }

  private byte[] wrap(byte[] plainResponse) throws GeneralSecurityException {
    ssc++;
    byte[] data = Arrays.copyOf(plainResponse, plainResponse.length - 2);
    byte[] status = Arrays.copyOfRange(plainResponse, plainResponse.length - 2, plainResponse.length);
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    if (data.length > 0) {
      byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, ksEnc, pad(data));
      objects.write(0x87);
      objects.writeBytes(encodeLength(encrypted.length + 1));
      objects.write(0x01);
      objects.writeBytes(encrypted);
    }
    objects.write(0x99);
    objects.write(0x02);
    objects.writeBytes(status);
    byte[] mac = mac(ksMac, pad(concat(sscBytes(), objects.toByteArray())));
    objects.write(0x8E);
    objects.write(0x08);
    objects.writeBytes(mac);
    objects.writeBytes(status);
    return objects.toByteArray();
  }

  private byte[] sscBytes() {
    byte[] bytes = new byte[8];
    for (int k = 0; k < 8; k++) {
      bytes[k] = (byte) (ssc >>> (8 * (7 - k)));
    }
    return bytes;
  }

  private static int headerLength(int length) {
    return length < 0x80 ? 1 : length < 0x100 ? 2 : 3;
  }

  private static byte[] encodeLength(int length) {
    if (length < 0x80) {
      return new byte[] { (byte) length };
    } else if (length < 0x100) {
      return new byte[] { (byte) 0x81, (byte) length };
    }
    return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
  }

  /** 3DES in CBC mode with a zero IV, no padding. */
  private static byte[] crypt(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
    cipher.init(mode, new SecretKeySpec(key.getEncoded(), "DESede"), new IvParameterSpec(new byte[8]));
    return cipher.doFinal(data);
  }

  /** ISO/IEC 9797-1 MAC algorithm 3 with DES over already padded data. */
  private static byte[] mac(SecretKey key, byte[] paddedData) {
    ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
    mac.init(new KeyParameter(Arrays.copyOf(key.getEncoded(), 16)));
    mac.update(paddedData, 0, paddedData.length);
    byte[] out = new byte[8];
    mac.doFinal(out, 0);
    return out;
  }

  /** ISO/IEC 9797-1 padding method 2 to a multiple of 8 bytes. */
  private static byte[] pad(byte[] data) {
    byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
    padded[data.length] = (byte) 0x80;
    return padded;
  }

  private static byte[] unpad(byte[] data) throws GeneralSecurityException {
    int end = data.length - 1;
    while (end >= 0 && data[end] == 0) {
      end--;
    }
    if (end < 0 || data[end] != (byte) 0x80) {
      throw new GeneralSecurityException("Bad padding");
    }
    return Arrays.copyOf(data, end);
  }

  private static byte[] sw(int sw) {
    return new byte[] { (byte) (sw >> 8), (byte) sw };
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
