/*
 * Serializable value object holding an image's height, width, MIME type and record length, created
 * through the static of factory, with Lombok-generated equality and toString.
 */
package nl.galtatia.logging.data.lds.datagroups.icao.dg7;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PUBLIC, staticName = "of")
@EqualsAndHashCode
@ToString
public class Image implements Serializable {
    private static final long serialVersionUID = 516624L;
    
    private Integer height;
    private String mimetype;
    private Long recordLength;
    private Integer width;
}
