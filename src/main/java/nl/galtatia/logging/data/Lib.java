/*
 * Serializable holder for library version strings and three nested configuration objects. Lombok
 * generates setters, equality and toString over every field, but only the configuration objects
 * get getters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class Lib implements Serializable {
    private static final long serialVersionUID = 232999L;

    private String coreVersion;
    private String mobileCountryCode;
    /**
     * Created eagerly, as are the other two configuration objects, so callers can fill them in
     * through the getter without constructing them first.
     */
    @Getter
    private MRTDConfiguration MRTDConfiguration = new MRTDConfiguration();
    private String NFCVersion;
    @Getter
    private OCRConfiguration OCRConfiguration = new OCRConfiguration();
    @Getter
    private MRTDConfigurationPreferences MRTDConfigurationPreferences = new MRTDConfigurationPreferences();
    private String OCRVersion;
    private String OCRModelVersion;

}
