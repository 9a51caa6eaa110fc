/*
 * Serializable record of the reading device's traits, such as brand, platform and NFC capability,
 * filled through Lombok setters and compared by value.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class DeviceInfo implements Serializable {
    @Serial
    private static final long serialVersionUID = 894472L;

    private String brand;
    private Boolean extendedLengthApduSupported;
    private String manufacturer;
    /**
     * Boxed, so an unset value stays null, which equals and toString keep apart from zero.
     */
    private Integer maxTransceiveLength;
    private String model;
    private String OSVersion;
    private String platform;
    private Boolean canReadNFC;

    public DeviceInfo() {
    }
}
