/*
 * Serializable holder for an LDS version string and a tag list string, with Lombok setters,
 * equals, hashCode and toString.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLEFCOM implements Serializable {
    private static final long serialVersionUID = 993715L;
    private String LDSVersion;
    private String tagList;
}
