/*
 * Holds per-session metadata about a document read: NFC chip support, where the chip is read,
 * access-control limitation, extended-length APDU fallback support, which side produced the data
 * and a creation timestamp. Callers fill an instance through setters and read it back through
 * getters. equals, hashCode and toString all cover the same seven fields, sessionId included, so
 * two instances compare equal only when every one of those fields matches. Every field is a
 * nullable object type, and equals and hashCode treat null as an ordinary value.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class DocumentMetadata implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to
     * deserialize against this class.
     */
    private static final long serialVersionUID = 132452L;
    
    private String sessionId;
    private NFCChipSupport nfcChipSupport;
    private NFCReadLocation nfcReadLocation;
    private AccessControlLimitation accessControlLimitation;
    private Boolean extendedLengthAPDUFallbackSupport;
    private Source source;
    private Long creationTimestamp;
    
    /**
     * Tags which side produced the metadata; equals compares it by identity.
     */
    public enum Source {
        CLIENT,
        SERVER
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison rather than instanceof, so an instance of a subclass is never
        // equal to a plain DocumentMetadata and equals stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        DocumentMetadata other = (DocumentMetadata) obj;
        
        if (!Objects.equals(this.sessionId, other.sessionId)) {
            return false;
        }
        // Enum fields are compared with != because each constant is a single instance; null
        // matches only null.
        if (this.nfcChipSupport != other.nfcChipSupport) {
            return false;
        }
        if (this.nfcReadLocation != other.nfcReadLocation) {
            return false;
        }
        if (this.accessControlLimitation != other.accessControlLimitation) {
            return false;
        }
        if (!Objects.equals(this.extendedLengthAPDUFallbackSupport, other.extendedLengthAPDUFallbackSupport)) {
            return false;
        }
        if (this.source != other.source) {
            return false;
        }
        if (!Objects.equals(this.creationTimestamp, other.creationTimestamp)) {
            return false;
        }
        return true;
    }

    public AccessControlLimitation getAccessControlLimitation() {
        return accessControlLimitation;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public Boolean getExtendedLengthAPDUFallbackSupport() {
        return extendedLengthAPDUFallbackSupport;
    }

    public NFCChipSupport getNfcChipSupport() {
        return nfcChipSupport;
    }

    public NFCReadLocation getNfcReadLocation() {
        return nfcReadLocation;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // Folds the seven field hashes in the same order that equals checks them, with null adding
        // 0. Because the seed is 0, an instance whose fields are all null hashes to 0.
        final int prime = 31;
        int result = 0;
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        result = prime * result + ((nfcChipSupport == null) ? 0 : nfcChipSupport.hashCode());
        result = prime * result + ((nfcReadLocation == null) ? 0 : nfcReadLocation.hashCode());
        result = prime * result + ((accessControlLimitation == null) ? 0 : accessControlLimitation.hashCode());
        result = prime * result + ((extendedLengthAPDUFallbackSupport == null) ? 0 : extendedLengthAPDUFallbackSupport.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + ((creationTimestamp == null) ? 0 : creationTimestamp.hashCode());
        return result;
    }

    public void setAccessControlLimitation(AccessControlLimitation accessControlLimitation) {
        this.accessControlLimitation = accessControlLimitation;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setExtendedLengthAPDUFallbackSupport(Boolean extendedLengthAPDUFallbackSupport) {
        this.extendedLengthAPDUFallbackSupport = extendedLengthAPDUFallbackSupport;
    }

    public void setNfcChipSupport(NFCChipSupport nfcChipSupport) {
        this.nfcChipSupport = nfcChipSupport;
    }

    public void setNfcReadLocation(NFCReadLocation nfcReadLocation) {
        this.nfcReadLocation = nfcReadLocation;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // sessionId, source and creationTimestamp are wrapped in single quotes; a null value
        // prints as the word null, quoted for those three fields.
        return "DocumentMetadata{"
                + "sessionId='" + sessionId + '\''
                + ", nfcChipSupport=" + nfcChipSupport
                + ", nfcReadLocation=" + nfcReadLocation
                + ", accessControlLimitation=" + accessControlLimitation
                + ", extendedLengthAPDUFallbackSupport=" + extendedLengthAPDUFallbackSupport
                + ", source='" + source + '\''
                + ", creationTimestamp='" + creationTimestamp + '\''
                + '}';
    }

    /**
     * Static accessor for the same constant that Java serialization uses for this class.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
