/*
 * Serializable holder for a method string and two sai values, set through Lombok setters, with
 * generated equals, hashCode and toString.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG12 implements Serializable {
    private static final long serialVersionUID = 82085L;
    private String method;
    private String saiBitString;
    private Integer saiLength;
}
