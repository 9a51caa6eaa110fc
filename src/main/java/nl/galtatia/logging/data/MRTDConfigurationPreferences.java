/*
 * Carries two nullable String preferences, each set through its own setter, and is Serializable
 * under a fixed version id, with equals, hashCode and toString all built from both fields. Two
 * instances are equal when each string matches by value or is null in both, and equal instances
 * produce the same hash.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

public class MRTDConfigurationPreferences implements Serializable {

    private static final long serialVersionUID = 894471L;

    private String accessControlPreference;
    private String extendedLengthAPDUPreference;

    /**
     * The same symmetric-equality hook as in MRTDConfiguration: equals calls it on the other
     * object, so a subclass can refuse plain instances.
     */
    protected boolean canEqual(Object o) {
        return o instanceof MRTDConfigurationPreferences;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MRTDConfigurationPreferences)) return false;
        MRTDConfigurationPreferences other = (MRTDConfigurationPreferences) o;
        if (!other.canEqual(this)) return false;
        Object this$accessControlPreference = this.accessControlPreference;
        Object other$accessControlPreference = other.accessControlPreference;
        if (this$accessControlPreference == null ? other$accessControlPreference != null : !this$accessControlPreference.equals(other$accessControlPreference))
            return false;
        Object this$extendedLengthAPDUPreference = this.extendedLengthAPDUPreference;
        Object other$extendedLengthAPDUPreference = other.extendedLengthAPDUPreference;
        if (this$extendedLengthAPDUPreference == null ? other$extendedLengthAPDUPreference != null : !this$extendedLengthAPDUPreference.equals(other$extendedLengthAPDUPreference))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // With both fields null the hash is (1 * 59 + 43) * 59 + 43 = 102 * 59 + 43 = 6061; a
        // non-null field puts String.hashCode of its text in place of the 43.
        int PRIME = 59;
        int result = 1;
        Object $accessControlPreference = this.accessControlPreference;
        result = result * PRIME + ($accessControlPreference == null ? 43 : $accessControlPreference.hashCode());
        Object $extendedLengthAPDUPreference = this.extendedLengthAPDUPreference;
        result = result * PRIME + ($extendedLengthAPDUPreference == null ? 43 : $extendedLengthAPDUPreference.hashCode());
        return result;
    }

    /**
     * Accepts null, which equals then matches only against another null preference.
     */
    public void setAccessControlPreference(String accessControlPreference) {
        this.accessControlPreference = accessControlPreference;
    }

    public void setExtendedLengthAPDUPreference(String extendedLengthAPDUPreference) {
        this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
    }

    @Override
    public String toString() {
        return "MRTDConfigurationPreferences(accessControlPreference=" + this.accessControlPreference + ", extendedLengthAPDUPreference=" + this.extendedLengthAPDUPreference + ")";
    }
}
