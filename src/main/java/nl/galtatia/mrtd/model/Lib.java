/*
 * Records the library versions, mobile country code and three configuration objects that belong to
 * one OCR/NFC session, together with a timestamp inherited from Timestamped. The no-argument
 * constructor fills every configuration slot with a fresh default instance, so the configuration
 * getters return non-null values until a setter replaces one. Equality and hashing first defer to
 * the superclass and then add all seven of its own fields null-safely.
 */
package nl.galtatia.mrtd.model;

/**
 * Abstraction of used library versions and configuration used during OCR and/or NFC parts.
 */
public class Lib extends Timestamped<Lib> {

  private static final long serialVersionUID = 1;

  private String NFCVersion;

  private String OCRVersion;

  private String coreVersion;

  private String mobileCountryCode;

  private MRTDConfiguration mrtdConfiguration;

  private OCRConfiguration ocrConfiguration;

  private MRTDConfigurationPreferences mrtdConfigurationPreferences;

  public Lib() {
    // Passes Lib.class so the generic superclass knows the concrete type it stamps.
    super(Lib.class);
    mrtdConfiguration = new MRTDConfiguration();
    ocrConfiguration = new OCRConfiguration();
    mrtdConfigurationPreferences = new MRTDConfigurationPreferences();
  }

  /**
   * Chains to the default constructor first so the configuration defaults exist before the
   * timestamp is applied.
   */
  public Lib(final long timestamp) {
    this();
    setTimestamp(timestamp);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The superclass result is checked first, so two Lib objects that differ in inherited state
    // are unequal even when all local fields match.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Lib other = (Lib) obj;
    // Each field is compared null-safely: two nulls count as equal, and a null never equals a
    // non-null value. Setters accept null, so this case can happen after construction.
    if (NFCVersion == null) {
      if (other.NFCVersion != null) {
        return false;
      }
    } else if (!NFCVersion.equals(other.NFCVersion)) {
      return false;
    }
    if (OCRVersion == null) {
      if (other.OCRVersion != null) {
        return false;
      }
    } else if (!OCRVersion.equals(other.OCRVersion)) {
      return false;
    }
    if (coreVersion == null) {
      if (other.coreVersion != null) {
        return false;
      }
    } else if (!coreVersion.equals(other.coreVersion)) {
      return false;
    }
    if (mobileCountryCode == null) {
      if (other.mobileCountryCode != null) {
        return false;
      }
    } else if (!mobileCountryCode.equals(other.mobileCountryCode)) {
      return false;
    }
    if (mrtdConfiguration == null) {
      if (other.mrtdConfiguration != null) {
        return false;
      }
    } else if (!mrtdConfiguration.equals(other.mrtdConfiguration)) {
      return false;
    }
    if (mrtdConfigurationPreferences == null) {
      if (other.mrtdConfigurationPreferences != null) {
        return false;
      }
    } else if (!mrtdConfigurationPreferences.equals(other.mrtdConfigurationPreferences)) {
      return false;
    }
    if (ocrConfiguration == null) {
      if (other.ocrConfiguration != null) {
        return false;
      }
    } else if (!ocrConfiguration.equals(other.ocrConfiguration)) {
      return false;
    }
    return true;
  }

  public String getCoreVersion() {
    return coreVersion;
  }

  /**
   * Returns the stored instance itself, so changes made through it change this Lib and its
   * equality.
   */
  public MRTDConfiguration getMRTDConfiguration() {
    return mrtdConfiguration;
  }
  
  public MRTDConfigurationPreferences getMRTDConfigurationPreferences() {
    return mrtdConfigurationPreferences;
  }

  /**
   * Gets the mobile country code.
   * 
   * @return a mobile country code
   */
  public String getMobileCountryCode() {
    return mobileCountryCode;
  }

  /**
   * Gets the NFC library version.
   * 
   * @return string indicating version.
   */
  public String getNFCVersion() {
    return NFCVersion;
  }

  public OCRConfiguration getOCRConfiguration() {
    return ocrConfiguration;
  }

  /**
   * Gets the OCR library version.
   * 
   * @return string indicating version.
   */
  public String getOCRVersion() {
    return OCRVersion;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the superclass hash and mixes in the same seven fields as equals, keeping the
    // two methods consistent.
    int result = super.hashCode();
    result = prime * result + ((NFCVersion == null) ? 0 : NFCVersion.hashCode());
    result = prime * result + ((OCRVersion == null) ? 0 : OCRVersion.hashCode());
    result = prime * result + ((coreVersion == null) ? 0 : coreVersion.hashCode());
    result = prime * result + ((mobileCountryCode == null) ? 0 : mobileCountryCode.hashCode());
    result = prime * result + ((mrtdConfiguration == null) ? 0 : mrtdConfiguration.hashCode());
    result = prime * result + ((mrtdConfigurationPreferences == null) ? 0 : mrtdConfigurationPreferences.hashCode());
    result = prime * result + ((ocrConfiguration == null) ? 0 : ocrConfiguration.hashCode());
    return result;
  }

  public void setCoreVersion(final String coreVersion) {
    this.coreVersion = coreVersion;
  }

  /**
   * Accepts null and so removes the default that the constructor created; equals and hashCode
   * handle the null.
   */
  public void setMRTDConfiguration(final MRTDConfiguration mrtdConfiguration) {
    this.mrtdConfiguration = mrtdConfiguration;
  }

  public void setMRTDConfigurationPreferences(final MRTDConfigurationPreferences mrtdConfigurationPreferences) {
    this.mrtdConfigurationPreferences = mrtdConfigurationPreferences;
  }

  public void setMobileCountryCode(final String mobileCountryCode) {
    this.mobileCountryCode = mobileCountryCode;
  }

  public void setNFCVersion(final String version) {
    NFCVersion = version;
  }

  public void setOCRConfiguration(final OCRConfiguration ocrConfiguration) {
    this.ocrConfiguration = ocrConfiguration;
  }

  public void setOCRVersion(final String version) {
    OCRVersion = version;
  }

  @Override
  public String toString() {
    // Shows only the local fields; nested configurations are printed through their own toString,
    // and the inherited timestamp is left out.
    return "Lib [NFCVersion=" + NFCVersion + ", OCRVersion=" + OCRVersion + ", coreVersion="
        + coreVersion + ", mobileCountryCode=" + mobileCountryCode + ", mrtdConfiguration="
        + mrtdConfiguration + ", mrtdConfigurationPreferences=" + mrtdConfigurationPreferences + ", ocrConfiguration="
        + ocrConfiguration + "]";
  }
}
