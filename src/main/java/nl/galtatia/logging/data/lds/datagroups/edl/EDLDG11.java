/*
 * Holds presence flags for one data group, set through Lombok setters, with equals, hashCode and
 * toString generated over all eight fields.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG11 implements Serializable {
    private static final long serialVersionUID = 85222L;
    /**
     * Each flag stays null until it is set, and equals treats null as different from false.
     */
    private Boolean bsnPresent;
    private Boolean bsnIsElevenProof;
    private Boolean nationalityPresent;
    private Boolean placeOfBirthPresent;
    private Boolean genderPresent;
    private Boolean nameGBAPresent;
    private Boolean firstNameGBAExists;
    private Boolean firstNameICAOPresent;
}
