/*
 * Holds what is known about the device that read a document: brand, manufacturer, model, OS
 * version, platform, whether extended-length APDUs are supported, and the largest transceive
 * length. It builds on the Timestamped superclass, so a reading can carry a timestamp. Equality
 * and hashing combine the superclass state with all seven fields, so two instances match only when
 * both agree.
 */
package nl.galtatia.mrtd.model;

public class DeviceInfo extends Timestamped<DeviceInfo> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Hands its own class to the Timestamped superclass; the other constructor chains through
     * here, so this setup runs first either way.
     */
    public DeviceInfo() {
        super(DeviceInfo.class);
    }

    public DeviceInfo(long timestamp) {
        // Runs the no-argument setup first, then stores the timestamp through the inherited
        // setter.
        this();
        setTimestamp(timestamp);
    }

    /**
     * Every field is a reference type, so each can stay null until a setter is called; equals and
     * hashCode treat two nulls as equal and a null against a value as different.
     */
    private String brand;
    private Boolean extendedLengthApduSupported;
    private String manufacturer;
    private Integer maxTransceiveLength;
    private String model;
    private String OSVersion;
    private String platform;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // State held by the superclass is compared first, and any difference there ends the
        // comparison before a single field is checked.
        if (!super.equals(obj)) 
            return false;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // plain DeviceInfo.
        if (getClass() != obj.getClass())
            return false;
        DeviceInfo other = (DeviceInfo) obj;
        // The same null-safe pattern repeats for each field: both null passes, one null fails,
        // otherwise equals decides.
        if (OSVersion == null) {
            if (other.OSVersion != null)
                return false;
        } else if (!OSVersion.equals(other.OSVersion))
            return false;
        if (brand == null) {
            if (other.brand != null)
                return false;
        } else if (!brand.equals(other.brand))
            return false;
        if (extendedLengthApduSupported == null) {
            if (other.extendedLengthApduSupported != null)
                return false;
        } else if (!extendedLengthApduSupported.equals(other.extendedLengthApduSupported))
            return false;
        if (manufacturer == null) {
            if (other.manufacturer != null)
                return false;
        } else if (!manufacturer.equals(other.manufacturer))
            return false;
        if (maxTransceiveLength == null) {
            if (other.maxTransceiveLength != null)
                return false;
        } else if (!maxTransceiveLength.equals(other.maxTransceiveLength))
            return false;
        if (model == null) {
            if (other.model != null)
                return false;
        } else if (!model.equals(other.model))
            return false;
        if (platform == null) {
            if (other.platform != null)
                return false;
        } else if (!platform.equals(other.platform))
            return false;
        return true;
    }

    public String getBrand() {
        return brand;
    }

    public Boolean getExtendedLengthApduSupported() {
        return extendedLengthApduSupported;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public Integer getMaxTransceiveLength() {
        return maxTransceiveLength;
    }

    public String getModel() {
        return model;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash so the result agrees with equals, which also checks
        // superclass state. With every field null, each step multiplies by 31 and adds 0, giving
        // super.hashCode() times 31 to the seventh power, in int arithmetic that may wrap.
        int result = super.hashCode();
        result = prime * result + ((OSVersion == null) ? 0 : OSVersion.hashCode());
        result = prime * result + ((brand == null) ? 0 : brand.hashCode());
        result = prime * result + ((extendedLengthApduSupported == null) ? 0 : extendedLengthApduSupported.hashCode());
        result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
        result = prime * result + ((maxTransceiveLength == null) ? 0 : maxTransceiveLength.hashCode());
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        result = prime * result + ((platform == null) ? 0 : platform.hashCode());
        return result;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setExtendedLengthApduSupported(Boolean extendedLengthApduSupported) {
        this.extendedLengthApduSupported = extendedLengthApduSupported;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMaxTransceiveLength(Integer maxTransceiveLength) {
        this.maxTransceiveLength = maxTransceiveLength;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOSVersion(String oSVersion) {
        this.OSVersion = oSVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        // Lists only the seven fields; inherited state such as the timestamp is not printed.
        return "DeviceInfo [brand=" + brand + ", extendedLengthApduSupported=" 
                + extendedLengthApduSupported + ", manufacturer=" + manufacturer + ", maxTransceiveLength="
                + maxTransceiveLength + ", model=" + model + ", OSVersion=" + OSVersion + ", platform=" + platform
                + "]";
    }

}
