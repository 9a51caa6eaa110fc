/*
 * Holds the settings used when reading a machine-readable travel document over NFC. These cover
 * which access-control and authentication checks are on, NFC timing values, extended-length APDU
 * limits, client-server HTTP values, a key store type name and a list of allowed file identifiers.
 * Every setting is a nullable wrapper, so "not set" stays distinct from false or zero. The
 * no-argument constructor leaves all of them null, while createMRTDConfiguration fills in
 * defaults. equals and hashCode extend the superclass comparison with every field and treat a null
 * and an empty allowed-FID list as the same.
 */
package nl.galtatia.mrtd.model;

import java.util.LinkedList;
import java.util.List;

public class MRTDConfiguration extends Timestamped<MRTDConfiguration> {

  /**
   * Possible values for accessControlPriority; createMRTDConfiguration leaves that field null, so
   * none of these is chosen by default.
   */
  public enum AccessControlPriority {
    BAC_PACE,
    PACE_BAC,
    BAC,
    PACE
  }

  /**
   * Default written to extendedLengthMaxBufferBlockSize by createMRTDConfiguration; it is public
   * so callers can compare against or reuse it.
   */
  public static final int NFC_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = 64000;
  /**
   * Default stored in isoDepTimeout by the factory, through setNFCMinimalIsoDepTimeout.
   */
  public static final int NFC_MINIMAL_ISO_DEP_TIMEOUT_DEFAULT = 30000;
  /**
   * Default stored in presenceCheckDelay by the factory, through
   * setNFCReaderModePresenceCheckDelay.
   */
  public static final int NFC_READER_MODE_PRESENCE_CHECK_DELAY_DEFAULT = 4200;
  private static final long serialVersionUID = 193460274L;

  /**
   * Builds a configuration with defaults for the document type, the feature flags, NFC timing and
   * the extended-length block size. The client-server values, the key store type name, the allowed
   * FIDs and the access-control priority stay null, so callers must set those themselves if they
   * are needed.
   */
  public static MRTDConfiguration createMRTDConfiguration() {
    MRTDConfiguration mrtdConfiguration = new MRTDConfiguration();
    mrtdConfiguration.setDocumentType(DocumentType.ICAO_MRTD);
    mrtdConfiguration.setDebugModeEnabled(false);
    mrtdConfiguration.setNFCMinimalIsoDepTimeout(NFC_MINIMAL_ISO_DEP_TIMEOUT_DEFAULT);
    mrtdConfiguration.setNFCReaderModePresenceCheckDelay(NFC_READER_MODE_PRESENCE_CHECK_DELAY_DEFAULT);
    mrtdConfiguration.setPACEEnabled(false);
    mrtdConfiguration.setBACByDefaultEnabled(true);
    mrtdConfiguration.setAAEnabled(true);
    mrtdConfiguration.setDSCSEnabled(true);
    mrtdConfiguration.setEACCAEnabled(false);
    mrtdConfiguration.setExtendedLengthAPDUEnabled(false);
    mrtdConfiguration.setExtendedLengthMaxBufferBlockSize(NFC_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE);
    // The field is already null after construction, so this call changes nothing; it leaves no
    // priority chosen.
    mrtdConfiguration.setAccessControlPriority(null);
    return mrtdConfiguration;
  }

  /**
   * Wrapper types are used so a flag can be unset: equals treats null, FALSE and TRUE as three
   * different values.
   */
  private Boolean isBACByDefaultEnabled;
  private Boolean isDSCSEnabled;
  private Boolean isEACCAEnabled;
  private Boolean isPACEEnabled;
  private Boolean isAAEnabled;
  private Boolean isDebugModeEnabled;
  /**
   * Read and written through getNFCMinimalIsoDepTimeout and setNFCMinimalIsoDepTimeout, while
   * toString prints it under this field name.
   */
  private Integer isoDepTimeout;
  /**
   * Read and written through the NFCReaderModePresenceCheckDelay accessors, under a different name
   * from the field.
   */
  private Integer presenceCheckDelay;
  private Boolean isExtendedLengthAPDUEnabled;
  private Integer extendedLengthMaxBufferBlockSize;
  private String clientServerBaseUrl;
  private Integer clientServerHttpRetries;
  private Integer clientServerHttpWaitPeriod;
  private String CSCAKeyStoreTypeName;
  private DocumentType documentType;
  private AccessControlPriority accessControlPriority;
  /**
   * Null until addAllowedFID or setAllowedFIDs is called. setAllowedFIDs stores the caller's list
   * itself, so later changes to that list show up here and change equals and hashCode results.
   */
  private List<Short> allowedFIDs;

  public MRTDConfiguration() {
    super(MRTDConfiguration.class);
  }

  /**
   * Adds a file identifier to the list of allowed file identifiers.
   *
   * @param fid file identifier to allow
   * @return the configuration to allow method chaining
   */
  public MRTDConfiguration addAllowedFID(short fid) {
    // The list is created on first use, so a configuration that never allows a FID keeps a null
    // list. No duplicate check is made: adding 5 twice stores 5 twice, and equals will then see
    // that list as different from one holding a single 5.
    if (allowedFIDs == null) {
      allowedFIDs = new LinkedList<>();
    }
    allowedFIDs.add(fid);
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The superclass comparison runs first, and any difference it finds ends the check before this
    // class compares its own fields.
    if (!super.equals(obj)) {
      return false;
    }
    // Needs an exact class match, so an instance of a subclass never equals a plain
    // MRTDConfiguration.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MRTDConfiguration other = (MRTDConfiguration) obj;
    if (CSCAKeyStoreTypeName == null) {
      if (other.CSCAKeyStoreTypeName != null) {
        return false;
      }
    } else if (!CSCAKeyStoreTypeName.equals(other.CSCAKeyStoreTypeName)) {
      return false;
    }
    if (allowedFIDs == null || allowedFIDs.isEmpty()) {
      if (other.allowedFIDs != null && !other.allowedFIDs.isEmpty()) {
        return false;
      }
    } else if (other.allowedFIDs == null || other.allowedFIDs.isEmpty()) {
      if (allowedFIDs != null && !allowedFIDs.isEmpty()) {
        return false;
      }
    } else if (!allowedFIDs.equals(other.allowedFIDs)) {
      return false;
    }
    if (clientServerBaseUrl == null) {
      if (other.clientServerBaseUrl != null) {
        return false;
      }
    } else if (!clientServerBaseUrl.equals(other.clientServerBaseUrl)) {
      return false;
    }
    if (clientServerHttpRetries == null) {
      if (other.clientServerHttpRetries != null) {
        return false;
      }
    } else if (!clientServerHttpRetries.equals(other.clientServerHttpRetries)) {
      return false;
    }
    if (clientServerHttpWaitPeriod == null) {
      if (other.clientServerHttpWaitPeriod != null) {
        return false;
      }
    } else if (!clientServerHttpWaitPeriod.equals(other.clientServerHttpWaitPeriod)) {
      return false;
    }
    // Enum values are compared by identity, and two nulls match.
    if (documentType != other.documentType) {
      return false;
    }
    if (extendedLengthMaxBufferBlockSize == null) {
      if (other.extendedLengthMaxBufferBlockSize != null) {
        return false;
      }
    } else if (!extendedLengthMaxBufferBlockSize.equals(other.extendedLengthMaxBufferBlockSize)) {
      return false;
    }
    if (isAAEnabled == null) {
      if (other.isAAEnabled != null) {
        return false;
      }
    } else if (!isAAEnabled.equals(other.isAAEnabled)) {
      return false;
    }
    if (isBACByDefaultEnabled == null) {
      if (other.isBACByDefaultEnabled != null) {
        return false;
      }
    } else if (!isBACByDefaultEnabled.equals(other.isBACByDefaultEnabled)) {
      return false;
    }
    if (isDSCSEnabled == null) {
      if (other.isDSCSEnabled != null) {
        return false;
      }
    } else if (!isDSCSEnabled.equals(other.isDSCSEnabled)) {
      return false;
    }
    if (isDebugModeEnabled == null) {
      if (other.isDebugModeEnabled != null) {
        return false;
      }
    } else if (!isDebugModeEnabled.equals(other.isDebugModeEnabled)) {
      return false;
    }
    if (isEACCAEnabled == null) {
      if (other.isEACCAEnabled != null) {
        return false;
      }
    } else if (!isEACCAEnabled.equals(other.isEACCAEnabled)) {
      return false;
    }
    if (isExtendedLengthAPDUEnabled == null) {
      if (other.isExtendedLengthAPDUEnabled != null) {
        return false;
      }
    } else if (!isExtendedLengthAPDUEnabled.equals(other.isExtendedLengthAPDUEnabled)) {
      return false;
    }
    if (isPACEEnabled == null) {
      if (other.isPACEEnabled != null) {
        return false;
      }
    } else if (!isPACEEnabled.equals(other.isPACEEnabled)) {
      return false;
    }
    if (isoDepTimeout == null) {
      if (other.isoDepTimeout != null) {
        return false;
      }
    } else if (!isoDepTimeout.equals(other.isoDepTimeout)) {
      return false;
    }
    if (presenceCheckDelay == null) {
      if (other.presenceCheckDelay != null) {
        return false;
      }
    } else if (!presenceCheckDelay.equals(other.presenceCheckDelay)) {
      return false;
    }
    if (accessControlPriority == null) {
      if (other.accessControlPriority != null) {
        return false;
      }
    } else if (!accessControlPriority.equals(other.accessControlPriority)) {
      return false;
    }
    // Reached only when the superclass and all seventeen fields match.
    return true;
  }

  public Boolean getAAEnabled() {
    return isAAEnabled;
  }

  public AccessControlPriority getAccessControlPriority() {
    return accessControlPriority;
  }
  
  /**
   * Returns the stored list itself, or null; adding to it changes this configuration and its hash.
   */
  public List<Short> getAllowedFIDs() {
    return allowedFIDs;
  }

  public Boolean getBACByDefaultEnabled() {
    return isBACByDefaultEnabled;
  }

  public String getCSCAKeyStoreTypeName() {
    return CSCAKeyStoreTypeName;
  }

  public String getClientServerBaseUrl() {
    return clientServerBaseUrl;
  }

  public Integer getClientServerHttpRetries() {
    return clientServerHttpRetries;
  }

  public Integer getClientServerHttpWaitPeriod() {
    return clientServerHttpWaitPeriod;
  }

  public Boolean getDSCSEnabled() {
    return isDSCSEnabled;
  }

  public Boolean getDebugModeEnabled() {
    return isDebugModeEnabled;
  }

  public DocumentType getDocumentType() {
    return documentType;
  }

  public Boolean getEACCAEnabled() {
    return isEACCAEnabled;
  }

  public Boolean getExtendedLengthAPDUEnabled() {
    return isExtendedLengthAPDUEnabled;
  }

  public Integer getExtendedLengthMaxBufferBlockSize() {
    return extendedLengthMaxBufferBlockSize;
  }

  public Integer getNFCMinimalIsoDepTimeout() {
    return isoDepTimeout;
  }

  public Integer getNFCReaderModePresenceCheckDelay() {
    return presenceCheckDelay;
  }

  public Boolean getPACEEnabled() {
    return isPACEEnabled;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the superclass hash, in line with equals, which starts from the superclass
    // comparison. Each field is then folded in with the usual multiply-by-31 scheme, and int
    // overflow simply wraps.
    int result = super.hashCode();
    result = prime * result + ((CSCAKeyStoreTypeName == null) ? 0 : CSCAKeyStoreTypeName.hashCode());
    // Empty is hashed like null, so the two configurations that equals treats as equal also share
    // a hash.
    result = prime * result + ((allowedFIDs == null || allowedFIDs.isEmpty()) ? 0 : allowedFIDs.hashCode());
    result = prime * result + ((clientServerBaseUrl == null) ? 0 : clientServerBaseUrl.hashCode());
    result = prime * result + ((clientServerHttpRetries == null) ? 0 : clientServerHttpRetries.hashCode());
    result = prime * result + ((clientServerHttpWaitPeriod == null) ? 0 : clientServerHttpWaitPeriod.hashCode());
    result = prime * result + ((documentType == null) ? 0 : documentType.hashCode());
    result = prime * result + ((extendedLengthMaxBufferBlockSize == null) ? 0 : extendedLengthMaxBufferBlockSize.hashCode());
    result = prime * result + ((isAAEnabled == null) ? 0 : isAAEnabled.hashCode());
    result = prime * result + ((isBACByDefaultEnabled == null) ? 0 : isBACByDefaultEnabled.hashCode());
    result = prime * result + ((isDSCSEnabled == null) ? 0 : isDSCSEnabled.hashCode());
    result = prime * result + ((isDebugModeEnabled == null) ? 0 : isDebugModeEnabled.hashCode());
    result = prime * result + ((isEACCAEnabled == null) ? 0 : isEACCAEnabled.hashCode());
    result = prime * result + ((isExtendedLengthAPDUEnabled == null) ? 0 : isExtendedLengthAPDUEnabled.hashCode());
    result = prime * result + ((isPACEEnabled == null) ? 0 : isPACEEnabled.hashCode());
    result = prime * result + ((isoDepTimeout == null) ? 0 : isoDepTimeout.hashCode());
    result = prime * result + ((presenceCheckDelay == null) ? 0 : presenceCheckDelay.hashCode());
    result = prime * result + ((accessControlPriority == null) ? 0 : accessControlPriority.hashCode());
    return result;
  }

  public void setAAEnabled(Boolean isAAEnabled) {
    this.isAAEnabled = isAAEnabled;
  }

  public void setAccessControlPriority(AccessControlPriority accessControlPriority) {
    this.accessControlPriority = accessControlPriority;
  }

  /**
   * Stores the given reference without copying; null and an empty list behave the same in equals
   * and hashCode.
   */
  public void setAllowedFIDs(List<Short> allowedFIDs) {
    this.allowedFIDs = allowedFIDs;
  }

  public void setBACByDefaultEnabled(Boolean isBACByDefaultEnabled) {
    this.isBACByDefaultEnabled = isBACByDefaultEnabled;
  }

  public void setCSCAKeyStoreType(String CSCAKeyStoreTypeName) {
    this.CSCAKeyStoreTypeName = CSCAKeyStoreTypeName;
  }

  public void setClientServerBaseUrl(String clientServerBaseUrl) {
    this.clientServerBaseUrl = clientServerBaseUrl;
  }

  public void setClientServerHttpRetries(Integer clientServerHttpRetries) {
    this.clientServerHttpRetries = clientServerHttpRetries;
  }

  public void setClientServerHttpWaitPeriod(Integer clientServerHttpWaitPeriod) {
    this.clientServerHttpWaitPeriod = clientServerHttpWaitPeriod;
  }

  public void setDSCSEnabled(Boolean isDSCSEnabled) {
    this.isDSCSEnabled = isDSCSEnabled;
  }

  public void setDebugModeEnabled(Boolean isDebugModeEnabled) {
    this.isDebugModeEnabled = isDebugModeEnabled;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  public void setEACCAEnabled(Boolean isEACCAEnabled) {
    this.isEACCAEnabled = isEACCAEnabled;
  }

  public void setExtendedLengthAPDUEnabled(Boolean isExtendedLengthAPDUEnabled) {
    this.isExtendedLengthAPDUEnabled = isExtendedLengthAPDUEnabled;
  }

  public void setExtendedLengthMaxBufferBlockSize(Integer extendedLengthMaxBufferBlockSize) {
    this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
  }

  public void setNFCMinimalIsoDepTimeout(Integer isoDepTimeout) {
    this.isoDepTimeout = isoDepTimeout;
  }

  public void setNFCReaderModePresenceCheckDelay(Integer presenceCheckDelay) {
    this.presenceCheckDelay = presenceCheckDelay;
  }

  public void setPACEEnabled(Boolean isPACEEnabled) {
    this.isPACEEnabled = isPACEEnabled;
  }

  @Override
  public String toString() {
    // Lists every field of this class but no superclass state; unset values print as "null".
    return "MRTDConfiguration [allowedFIDs=" + allowedFIDs + ", clientServerBaseUrl=" + clientServerBaseUrl + ", clientServerHttpRetries=" + clientServerHttpRetries + ", clientServerHttpWaitPeriod=" + clientServerHttpWaitPeriod + ", CSCAKeyStoreTypeName=" + CSCAKeyStoreTypeName + ", documentType=" + documentType + ", extendedLengthMaxBufferBlockSize=" + extendedLengthMaxBufferBlockSize + ", isAAEnabled=" + isAAEnabled + ", isBACByDefaultEnabled=" + isBACByDefaultEnabled + ", isDebugModeEnabled=" + isDebugModeEnabled + ", isDSCSEnabled=" + isDSCSEnabled + ", isEACCAEnabled=" + isEACCAEnabled + ", isExtendedLengthAPDUEnabled=" + isExtendedLengthAPDUEnabled + ", isoDepTimeout=" + isoDepTimeout + ", isPACEEnabled=" + isPACEEnabled + ", presenceCheckDelay=" + presenceCheckDelay + ", accessControlPriority= " + accessControlPriority + "]";
  }
}
