/*
 * Mutable serializable record of EFSOD contents: a byte-array hash slot for each data group 1 to
 * 16, the digest and signature algorithm names, the signing certificate with a text error field,
 * and the raw bytes.
 */
package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Only setters are generated, so these fields surface solely through equals, hashCode and
 * toString, where Lombok compares and prints the byte arrays by content rather than by reference.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EFSOD implements Serializable{
    private static final long serialVersionUID = 567195L;
    private byte[] dg10hash;
    private byte[] dg11hash;
    private byte[] dg12hash;
    private byte[] dg13hash;
    private byte[] dg14hash;
    private byte[] dg15hash;
    private byte[] dg16hash;
    private byte[] dg1hash;
    private byte[] dg2hash;
    private byte[] dg3hash;
    private byte[] dg4hash;
    private byte[] dg5hash;
    private byte[] dg6hash;
    private byte[] dg7hash;
    private byte[] dg8hash;
    private byte[] dg9hash;
    private String digestAlgorithm;
    private String digestEncryptionAlgorithm;
    private byte[] docSigningCertificate;
    private String docSigningCertificateError;
    private byte[] encryptedDigest;
    private byte[] issuerX500Principal;
    private String ldsVersion;
    private byte[] rawData;
    private String serialNumber;
    private String signerInfoDigestAlgorithm;
    private String unicodeVersion;
}
