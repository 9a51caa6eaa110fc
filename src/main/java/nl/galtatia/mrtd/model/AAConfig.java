package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.PublicKey;

import nl.galtatia.mrtd.util.KeyUtils;

/**
 * Some configuration details for Active Authentication. This is an immutable
 * class.
 */
public class AAConfig implements Serializable {

    private static final long serialVersionUID = -1813854547075831504L;

    /**
     * These fields have no setters and are set only in the constructor, which is what makes
     * instances immutable.
     */
    private PublicKey publicKey;
    private String digestAlgorithm;
    private String signatureAlgorithm;

    /**
     * Creates a new (immutable) AAConfig.
     * 
     * @param publicKey
     * @param digestAlgorithm
     * @param signatureAlgorithm
     */
    public AAConfig(PublicKey publicKey, String digestAlgorithm,
            String signatureAlgorithm) {
        // The key is stored by reference, so equality and hashing depend on the PublicKey's own
        // equals and hashCode.
        this.publicKey = publicKey;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AAConfig other = (AAConfig) obj;
        // Each field is compared with null-safe equality, so two configs with the same null fields
        // are equal.
        if (digestAlgorithm == null) {
            if (other.digestAlgorithm != null)
                return false;
        } else if (!digestAlgorithm.equals(other.digestAlgorithm))
            return false;
        if (publicKey == null) {
            if (other.publicKey != null)
                return false;
        } else if (!publicKey.equals(other.publicKey))
            return false;
        if (signatureAlgorithm == null) {
            if (other.signatureAlgorithm != null)
                return false;
        } else if (!signatureAlgorithm.equals(other.signatureAlgorithm))
            return false;
        return true;
    }

    /**
     * Returns the digest algorithm used in Active Authentication.
     * 
     * @return the digest algorithm used in Active Authentication.
     */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Returns the public key used in Active Authentication.
     * 
     * @return the public key used in Active Authentication.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the signature algorithm used in Active Authentication.
     * 
     * @return the signature algorithm used in Active Authentication.
     */
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, each counting as 0 when null, which
        // keeps the hashCode and equals contract.
        result = prime * result + ((digestAlgorithm == null) ? 0
                : digestAlgorithm.hashCode());
        result = prime * result
                + ((publicKey == null) ? 0 : publicKey.hashCode());
        result = prime * result + ((signatureAlgorithm == null) ? 0
                : signatureAlgorithm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("AAConfig [");
        // Prints a description of the key's algorithm instead of the key itself; a null key prints
        // as the text "null".
        result.append("publicKey: ").append(publicKey == null ? "null"
                : KeyUtils.getDetailedPublicKeyAlgorithm(publicKey));
        result.append(", digestAlgorithm: ").append(digestAlgorithm);
        result.append(", signatureAlgorithm: ").append(signatureAlgorithm);
        result.append("]");
        return result.toString();
    }

}
