package nl.galtatia.euedl.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import lombok.EqualsAndHashCode;

/** A BAP key made from the scanning area identifier (SAI): the seed is the first 16 bytes of SHA-1(SAI). */
@EqualsAndHashCode
public class BAPKey implements BAPKeySpec {

  private static final long serialVersionUID = 1L;

  private final String sai;

  public BAPKey(String sai) {
    this.sai = sai;
  }

  @Override
  public String getAlgorithm() {
    return "BAP";
  }

  @Override
  public byte[] getKey() {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(sai.getBytes(StandardCharsets.UTF_8));
      return Arrays.copyOf(hash, 16);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
