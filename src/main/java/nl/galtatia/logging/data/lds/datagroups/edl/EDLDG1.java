/*
 * Holds data-group values set through Lombok-generated setters; no getters are generated, and
 * equals, hashCode and toString cover all instance fields.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG1 implements Serializable {
    private static final long serialVersionUID = 260002L;
    private String chipIdentifier;
    private String countryCode;
    private String issuer;
    /**
     * Wrapper types let each field stay null until its setter is called.
     */
    private Boolean birthPlaceExists;
    private Boolean documentNumberExists;
    private Boolean givenNamesExists;
    private Boolean lastNameExists;
    private Integer yearOfBirth;
    private Long dateOfIssue;
    private Long dateOfExpiry;
}
