/*
 * Serializable holder for an image length and a MIME type, set through Lombok setters; equals,
 * hashCode and toString cover both fields.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG5 implements Serializable {
    private static final long serialVersionUID = 550909L;
    private Integer imageLength;
    private String mimeType;
}
