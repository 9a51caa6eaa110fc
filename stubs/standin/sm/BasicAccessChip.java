/*
 * Stand-in for the chip side of a contactless document chip (a device stand-in, not project code),
 * as a scuba CardService: the application select, file SELECT and READ BINARY, and 3DES basic
 * access with secure messaging as ICAO 9303-11 and ISO/IEC 18013-3 (BAP) share it: GET CHALLENGE,
 * EXTERNAL AUTHENTICATE with keys derived from a key seed, then commands unwrapped and answers
 * wrapped under the session keys (3DES-CBC, ISO/IEC 9797-1 MAC algorithm 3). A subclass gives the
 * application identifier, the key seed, the files and how short file identifiers map to files, and may
 * name files that are readable without basic access and answer further instructions.
 * Every answer is computed from the command and the keys; nothing is recorded.
 */
package standin.sm;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.Util;

public abstract class BasicAccessChip extends CardService {

  private static final long serialVersionUID = 1L;

  private static final byte[] ATR = { 0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x09 };

  protected static final int SW_OK = 0x9000;
  protected static final int SW_AUTH_FAILED = 0x6300;
  protected static final int SW_SECURITY_NOT_SATISFIED = 0x6982;
  protected static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
  protected static final int SW_SM_DATA_INCORRECT = 0x6988;
  protected static final int SW_FILE_NOT_FOUND = 0x6A82;
  protected static final int SW_WRONG_P1P2 = 0x6B00;
  protected static final int SW_INS_NOT_SUPPORTED = 0x6D00;

  private final byte[] aid;
  private final byte[] keySeed;
  private final Map<Short, byte[]> files;

  private boolean open;
  private boolean applicationSelected;
  private byte[] currentFile;
  private byte[] challenge;
  protected final SecureRandom random = new SecureRandom();
  private SecretKey ksEnc;
  private SecretKey ksMac;
  private long ssc;

  /**
   * @param aid     the application the files live in
   * @param keySeed the 16-byte seed of the basic access keys
   * @param files   the application's files by file identifier; all of them need basic access
   */
  protected BasicAccessChip(byte[] aid, byte[] keySeed, Map<Short, byte[]> files) {
    this.aid = aid.clone();
    this.keySeed = keySeed.clone();
    this.files = new HashMap<>(files);
  }

  /** The file identifier a short file identifier (READ BINARY with P1 bit 8 set) stands for. */
  protected abstract short fidOfSFI(int sfi);

  /** Whether a file can be selected without the application and without basic access. */
  protected boolean isOpenFile(short fid) {
    return false;
  }

  /** Answers an instruction that this chip doesn't handle itself. */
  protected byte[] processOther(int ins, byte[] data, boolean secure) throws GeneralSecurityException {
    return sw(SW_INS_NOT_SUPPORTED);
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
    byte[] response;
    try {
      if ((command.getCLA() & 0x0C) == 0x0C) {
        response = ksEnc == null ? sw(SW_CONDITIONS_NOT_SATISFIED) : transmitSecure(command);
      } else {
        // A plain command ends a secure messaging session.
        endSecureMessaging();
        response = process(command.getINS(), command.getP1(), command.getP2(), command.getData(), command.getNe(), false);
      }
    } catch (GeneralSecurityException e) {
      endSecureMessaging();
      response = sw(SW_SM_DATA_INCORRECT);
    }
    ResponseAPDU responseAPDU = new ResponseAPDU(response);
    notifyExchangedAPDU(new APDUEvent(this, "stand-in", 0, command, responseAPDU));
    return responseAPDU;
  }

  private void endSecureMessaging() {
    ksEnc = null;
    ksMac = null;
  }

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
      default:
        return processOther(ins, data, secure);
    }
  }

  private byte[] select(int p1, byte[] data, boolean secure) {
    currentFile = null;
    if (p1 == 0x04) {
      applicationSelected = Arrays.equals(data, aid);
      return sw(applicationSelected ? SW_OK : SW_FILE_NOT_FOUND);
    }
    if (data == null || data.length != 2) {
      return sw(SW_WRONG_P1P2);
    }
    short fid = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    byte[] file = applicationSelected || isOpenFile(fid) ? files.get(fid) : null;
    if (file == null) {
      return sw(SW_FILE_NOT_FOUND);
    }
    if (!secure && !isOpenFile(fid)) {
      return sw(SW_SECURITY_NOT_SATISFIED);
    }
    currentFile = file;
    return sw(SW_OK);
  }

  private byte[] readBinary(int p1, int p2, int ne, boolean secure) {
    int offset;
    if ((p1 & 0x80) != 0) {
      byte[] file = applicationSelected ? files.get(fidOfSFI(p1 & 0x1F)) : null;
      if (file == null) {
        return sw(SW_FILE_NOT_FOUND);
      }
      if (!secure) {
        return sw(SW_SECURITY_NOT_SATISFIED);
      }
      currentFile = file;
      offset = p2;
    } else {
      offset = ((p1 & 0x7F) << 8) | p2;
    }
    if (currentFile == null) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    if (offset > currentFile.length) {
      return sw(SW_WRONG_P1P2);
    }
    int length = Math.min(ne == 0 ? 256 : ne, currentFile.length - offset);
    return concat(Arrays.copyOfRange(currentFile, offset, offset + length), sw(SW_OK));
  }

  private byte[] getChallenge(boolean secure) {
    if (secure) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    challenge = new byte[8];
    random.nextBytes(challenge);
    return concat(challenge, sw(SW_OK));
  }

  /** The chip's side of the mutual authentication; success starts secure messaging. */
  private byte[] externalAuthenticate(byte[] data, boolean secure) throws GeneralSecurityException {
    byte[] rndIC = challenge;
    challenge = null;
    if (secure || rndIC == null || !applicationSelected || data == null || data.length != 40) {
      return sw(SW_CONDITIONS_NOT_SATISFIED);
    }
    SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
    SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
    byte[] eIFD = Arrays.copyOf(data, 32);
    if (!Arrays.equals(mac(kMac, pad(eIFD)), Arrays.copyOfRange(data, 32, 40))) {
      return sw(SW_AUTH_FAILED);
    }
    byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIFD);
    if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
      return sw(SW_AUTH_FAILED);
    }
    byte[] rndIFD = Arrays.copyOf(s, 8);
    byte[] kIFD = Arrays.copyOfRange(s, 16, 32);
    byte[] kIC = new byte[16];
    random.nextBytes(kIC);
    byte[] eIC = crypt(Cipher.ENCRYPT_MODE, kEnc, concat(concat(rndIC, rndIFD), kIC));
    byte[] mIC = mac(kMac, pad(eIC));
    byte[] sessionSeed = new byte[16];
    for (int i = 0; i < 16; i++) {
      sessionSeed[i] = (byte) (kIFD[i] ^ kIC[i]);
    }
    ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE);
    ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE);
    ssc = new BigInteger(1, concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8))).longValue();
    return concat(concat(eIC, mIC), sw(SW_OK));
  }

  /** Checks and unwraps a secure messaging command, runs it and wraps the answer. */
  private byte[] transmitSecure(CommandAPDU command) throws GeneralSecurityException {
    ssc++;
    byte[] body = command.getData();
    byte[] do87 = null;
    byte[] do87Value = null;
    byte[] do97 = null;
    byte[] do8E = null;
    int i = 0;
    while (i < body.length) {
      int start = i;
      int tag = body[i++] & 0xFF;
      int length = body[i++] & 0xFF;
      if (length == 0x81) {
        length = body[i++] & 0xFF;
      } else if (length == 0x82) {
        length = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
        i += 2;
      }
      byte[] value = Arrays.copyOfRange(body, i, i + length);
      i += length;
      byte[] object = Arrays.copyOfRange(body, start, i);
      if (tag == 0x87) {
        do87 = object;
        do87Value = value;
      } else if (tag == 0x97) {
        do97 = object;
      } else if (tag == 0x8E) {
        do8E = value;
      }
    }
    ByteArrayOutputStream macInput = new ByteArrayOutputStream();
    macInput.writeBytes(sscBytes());
    macInput.writeBytes(pad(new byte[] { (byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2() }));
    if (do87 != null) {
      macInput.writeBytes(do87);
    }
    if (do97 != null) {
      macInput.writeBytes(do97);
    }
    if (do8E == null || !Arrays.equals(mac(ksMac, pad(macInput.toByteArray())), do8E)) {
      endSecureMessaging();
      return sw(SW_SM_DATA_INCORRECT);
    }
    byte[] data = null;
    if (do87Value != null) {
      // DO87's value starts with the padding indicator 01.
      data = unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87Value, 1, do87Value.length)));
    }
    int ne = 0;
    if (do97 != null) {
      for (int k = 2; k < do97.length; k++) {
        ne = (ne << 8) | (do97[k] & 0xFF);
      }
    }
    return wrap(process(command.getINS(), command.getP1(), command.getP2(), data, ne, true));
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

  protected static byte[] sw(int sw) {
    return new byte[] { (byte) (sw >> 8), (byte) sw };
  }

  protected static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
