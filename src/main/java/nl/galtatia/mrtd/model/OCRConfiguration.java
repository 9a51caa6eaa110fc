/*
 * Holds the MRZ OCR settings as nullable boxed values and a set of allowed sizes; Lombok generates
 * the accessors, equals and hashCode.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/** The settings that MRZ OCR ran with. */
@Data
public class OCRConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  private Set<Dimension> allowedSizes;
  private Boolean defaultCorrectnessCriterionUsed;
  private Integer diligence;
  private String focusMode;
  private String scaleMode;
}
