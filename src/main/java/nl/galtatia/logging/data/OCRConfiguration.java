/*
 * Mutable, serializable record of OCR settings, filled through Lombok setters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class OCRConfiguration implements Serializable {
    private static final long serialVersionUID = 546890L;

    /**
     * The generated equals and hashCode compare this array element by element rather than by
     * reference.
     */
    private Dimension[] allowedSizes;
    private Boolean defaultCorrectnessCriterionUsed;
    private Integer diligence;
    private String focusMode;
    private String scaleMode;
}
