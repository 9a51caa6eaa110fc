package nl.galtatia.euedl.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * BAP key made from the scanning area identifier (SAI) of a driving licence, the one-line MRZ
 * printed on the card. The key seed is the first 16 bytes of the SHA-1 hash of the SAI, with line
 * breaks and surrounding spaces removed.
 */
public class BAPKey implements BAPKeySpec {

    private static final long serialVersionUID = 1L;

    private final String sai;

    public BAPKey(String sai) {
        if (sai == null) {
            throw new IllegalArgumentException("SAI is null");
        }
        // Only "\n" is removed; "\r" and inner spaces stay part of the SAI and therefore of the
        // key.
        this.sai = sai.replace("\n", "").trim();
    }

    public String getAlgorithm() {
        return "BAP";
    }

    public byte[] getKey() {
        try {
            // US-ASCII encodes each character it cannot map as '?', which changes the key.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(sai.getBytes(StandardCharsets.US_ASCII));
            // Keeps 16 of the 20 SHA-1 bytes.
            return Arrays.copyOf(hash, 16);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-1, so this is not expected in practice.
            throw new IllegalStateException("Could not compute BAP key seed", e);
        }
    }
}
