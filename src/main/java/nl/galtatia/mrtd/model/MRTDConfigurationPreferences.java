/*
 * Holds two preference values, one for access control and one for extended-length APDUs, both null
 * until set. Equality compares the two fields with ==, so two objects are equal only when each
 * field holds the same instance or is null in both. hashCode combines the two field hashes, using
 * 0 for null.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class MRTDConfigurationPreferences implements Serializable {

  private static final long serialVersionUID = 894471L;

  private AccessControlPreference accessControlPreference;
  private ExtendedLengthAPDUPreference extendedLengthAPDUPreference;

  public MRTDConfigurationPreferences() {
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so an instance of a subclass is never equal to this class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    MRTDConfigurationPreferences other = (MRTDConfigurationPreferences) obj;
    if (accessControlPreference != other.accessControlPreference) {
      return false;
    }
    if (extendedLengthAPDUPreference != other.extendedLengthAPDUPreference) {
      return false;
    }
    return true;
  }

  public AccessControlPreference getAccessControlPreference() {
    return accessControlPreference;
  }

  public ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference() {
    return extendedLengthAPDUPreference;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Starting at 1 and multiplying by 31 makes the order of the fields matter; two nulls give 31
    // * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((accessControlPreference == null) ? 0 : accessControlPreference.hashCode());
    result = prime * result + ((extendedLengthAPDUPreference == null) ? 0 : extendedLengthAPDUPreference.hashCode());
    return result;
  }

  public void setAccessControlPreference(AccessControlPreference accessControlPreference) {
    this.accessControlPreference = accessControlPreference;
  }

  public void setExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
    this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
  }

  @Override
  public String toString() {
    return "MRTDConfigurationPreferences [accessControlPreference=" + accessControlPreference + ", extendedLengthAPDUPreference=" + extendedLengthAPDUPreference + "]";
  }
}
